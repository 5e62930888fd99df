package com.lanvino.voip

import android.os.Looper
import com.lanvino.common.BriaApplication
import com.lanvino.common.util.ControllersService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Brings the app's controllers up the way the app does, through the controllers service. */
fun startControllers(): BriaApplication {
    Robolectric.buildService(ControllersService::class.java).create()
    shadowOf(Looper.getMainLooper()).idle()
    return RuntimeEnvironment.getApplication() as BriaApplication
}
