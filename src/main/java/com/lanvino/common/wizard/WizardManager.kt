package com.lanvino.common.wizard

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

/**
 * Decides which wizard pages the app shows at its start. A page is left out once its flag is
 * stored (never show, already presented, completed) or once what it asks for is held; with the
 * wizard tweak on, every page shows.
 */
class WizardManager(private val context: Context, private val settings: Settings) {
    enum class EWizardPage(val doneSetting: ESetting, val permission: String?) {
        BluetoothPermissions(ESetting.BluetoothPermissionsNeverShow, Manifest.permission.BLUETOOTH_CONNECT),
        CallHead(ESetting.CallHeadNeverShow, null),
        LocationPermission(ESetting.LocationPermissionNeverShow, Manifest.permission.ACCESS_FINE_LOCATION),
        LocationServices(ESetting.LocationServicesNeverShow, null),
        MicrophonePermission(ESetting.MicrophonePermissionNeverShow, Manifest.permission.RECORD_AUDIO),
        PhoneState(ESetting.PhoneStateRequestPermission, Manifest.permission.READ_PHONE_STATE),
        WhatsNew(ESetting.WhatsNewComplete, null),
    }

    fun getPagesToShow(): List<EWizardPage> =
        if (settings.getBool(ESetting.WizardTweak)) EWizardPage.values().toList()
        else EWizardPage.values().filter { !settings.getBool(it.doneSetting) && !isHeld(it) }

    private fun isHeld(page: EWizardPage): Boolean = when (page) {
        EWizardPage.CallHead -> android.provider.Settings.canDrawOverlays(context)
        EWizardPage.LocationServices ->
            LocationManagerCompat.isLocationEnabled(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        else -> page.permission != null &&
            ContextCompat.checkSelfPermission(context, page.permission) == PackageManager.PERMISSION_GRANTED
    }

    fun setWhatsNewComplete() {
        settings.set(ESetting.WhatsNewComplete, true)
    }
}
