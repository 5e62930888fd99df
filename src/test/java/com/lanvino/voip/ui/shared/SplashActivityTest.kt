/*
 * Drives the splash screen under Robolectric and checks what it shows and where it hands control.
 * Each test builds the splash through launch(), optionally with another intent under the
 * ORIGINAL_INTENT extra. Where the splash asked for ControllersService, runStartedService() plays
 * that service's start so the splash can move on. Checks on started activities therefore only see
 * what happened before or after that step. State such as isApplicationShuttingDown is set on the
 * shared application before launch().
 */
package com.lanvino.voip.ui.shared

import android.Manifest
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.graphics.Typeface
import android.os.Looper
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.lanvino.common.BriaApplication
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.util.ControllersService
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    /**
     * Cast to BriaApplication because the tests read and set members that only it has, such as
     * isApplicationShuttingDown.
     */
    private val application = RuntimeEnvironment.getApplication() as BriaApplication

    /** Does the phone's part: creates the service that the splash asked for. */
    private fun runStartedService() {
        // nextStartedService takes the oldest recorded service start, so each call uses one up; if
        // the splash started none, the next line fails on the missing component.
        val serviceIntent = shadowOf(application).nextStartedService
        assertEquals(ControllersService::class.java.name, serviceIntent.component!!.className)
        // Builds the real service from the splash's own intent and runs its start command with
        // flags 0 and start id 1.
        Robolectric.buildService(ControllersService::class.java, serviceIntent).create().startCommand(0, 1)
        // Runs the work the service posted to the main looper, so the splash's progress and
        // hand-off are done before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launch(originalIntent: Intent? = null): SplashActivity {
        val intent = Intent(application, SplashActivity::class.java)
        // With no original intent the extra is left out altogether.
        originalIntent?.let { intent.putExtra("ORIGINAL_INTENT", it) }
        // setup() takes the activity through create, start, resume and visible, so views can be
        // read at once.
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    @Test
    fun launchShowsProgressAndHandsOffToMainActivity() {
        val splash = launch()
        val title = splash.findViewById<TextView>(R.id.splash_progress_title)
        assertEquals(application.getString(R.string.tInitializingControllers), title.text.toString())
        // Nothing may start before the controllers service has run.
        assertNull(shadowOf(splash).nextStartedActivity)

        runStartedService()

        assertEquals(application.getString(R.string.tInitializingSdk), title.text.toString())
        // nextStartedActivity also takes the oldest recorded start, so a second read in this test
        // would see the start after this one.
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun brandingShowsTheNameOnTopAndColoursTheBars() {
        val splash = launch()
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.splash_name_container_top).visibility)
        assertEquals(View.GONE, splash.findViewById<View>(R.id.splash_name_container_bottom).visibility)
        val name = splash.findViewById<TextView>(R.id.activity_splash_name_primary).text as Spanned
        assertEquals("Lanvino", name.toString())
        // single() fails on zero or several StyleSpans, so the name must carry exactly one bold
        // span.
        assertEquals(Typeface.BOLD, name.getSpans(0, name.length, StyleSpan::class.java).single().style)

        val brand = application.getColor(R.color.DefColorBrandDefault)
        assertEquals(Coloring.darkenColor(brand), splash.window.statusBarColor)
        assertEquals(Coloring.darkenColor(brand), splash.window.navigationBarColor)
        // Read by reflection from Activity's private mTaskDescription field.
        val task = ReflectionHelpers.getField<ActivityManager.TaskDescription>(splash, "mTaskDescription")
        assertEquals("Lanvino", task.label)
        assertEquals(brand, task.primaryColor)
    }

    @Test
    fun shuttingDownShowsStillExitingAndFinishes() {
        application.isApplicationShuttingDown = true
        val splash = launch()
        assertEquals(application.getString(R.string.tStillExiting), ShadowToast.getTextOfLatestToast())
        assertTrue(splash.isFinishing)
        // Null here shows that the splash stopped without asking for the service.
        assertNull(shadowOf(application).nextStartedService)
    }

    @Test
    fun forwardedCallAsksForCallPhoneAndForeignIntentIsNotForwarded() {
        // setClass aims the call at this app's MainActivity; the second intent below aims at
        // another package.
        val call = Intent(Intent.ACTION_CALL, Uri.parse("tel:123")).setClass(application, MainActivity::class.java)
        val splash = launch(call)
        runStartedService()
        val request = shadowOf(splash).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
        assertEquals(106, request.requestCode)
        // The splash waits for the permission answer before it finishes.
        assertFalse(splash.isFinishing)
        // Robolectric does not answer permission requests itself, so the result is passed back by
        // hand with the same code and permissions.
        splash.onRequestPermissionsResult(106, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(Intent.ACTION_CALL, shadowOf(splash).nextStartedActivity.action)
        assertTrue(splash.isFinishing)

        val foreign = Intent(Intent.ACTION_VIEW).setClassName("com.other.app", "com.other.app.Main")
        val second = launch(foreign)
        // No service start is played for this second launch; draining the looper records its
        // hand-off.
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(second).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // A null action shows that MainActivity got a plain intent rather than the foreign one.
        assertNull(next.action)
    }
}
