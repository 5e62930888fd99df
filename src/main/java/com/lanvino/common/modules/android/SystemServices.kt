package com.lanvino.common.modules.android

import android.app.AlarmManager
import android.content.Context
import android.os.PowerManager

/** Android's system services that the app uses. */
class SystemServices(context: Context) {
    val alarmManager: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

    fun getPowerManager(): PowerManager = powerManager
    val keyguardManager: android.app.KeyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as android.app.KeyguardManager
}
