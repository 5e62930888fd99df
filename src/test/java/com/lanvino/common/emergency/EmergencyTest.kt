package com.lanvino.common.emergency

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.presence.OwnPresence
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.stubs.emergency.EmergencyServer
import com.lanvino.voip.R
import com.lanvino.voip.click
import com.lanvino.voip.idle
import com.lanvino.voip.startControllers
import com.lanvino.voip.startMainActivity
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmergencyTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    private val settings = Settings.get(application)

    @Before
    fun account() {
        settings.set(ESetting.Accounts, """[{"UserName":"alice","Domain":"example.org"}]""")
    }

    /**
     * This is a function, so each call reads the current conversation list.
     */
    private fun calls() = BriaGraph.sipPhone.conversations

    /**
     * The activity is assigned only by openDialer, so pressEmergency fails if it is called first.
     */
    private lateinit var activity: MainActivity

    private fun openDialer() {
        startControllers()
        activity = startMainActivity()
        // Controls are clicked by their visible label text.
        activity.window.decorView.click(activity.getString(R.string.tDialer))
    }

    private fun pressEmergency() = activity.window.decorView.click(activity.getString(R.string.tEmergency))

    /**
     * use closes the emergency server when the block ends, even if an assertion fails.
     */
    @Test
    fun emergencyButtonCallsSetsThePresenceAndPostsOnlyWhenEnabled() = EmergencyServer().use { server ->
        settings.set(ESetting.EmergencyButtonUrl, server.url)
        openDialer()
        // The button is not enabled yet, so pressing it places no call.
        pressEmergency()
        assertTrue(calls().isEmpty())

        settings.set(ESetting.EmergencyButtonEnabled, true)
        settings.set(ESetting.EmergencyButtonNumber, "112")
        pressEmergency()
        // Exactly one call, to the configured number on the account's domain.
        assertEquals("sip:112@example.org", calls().single().remoteAddress)
        // The emergency call also sets the user's own presence to OnThePhone with the note
        // "Emergency".
        assertEquals(OwnPresence(EPresenceStatus.OnThePhone, "Emergency"), BriaGraph.ownPresenceManager.presence)
        // The server receives its post asynchronously, so the test polls until one has arrived.
        waitFor { server.posts.isNotEmpty() }
        // Exactly one post, whose recorded entry is the JSON content type.
        assertEquals(listOf("application/json;charset=utf-8"), server.posts)
    }

    @Test
    fun withoutAButtonNumberTheFirstEmergencyNumberIsCalled() {
        settings.set(ESetting.EmergencyButtonEnabled, true)
        settings.set(ESetting.EmergencyNumbers, """["999","112"]""")
        openDialer()
        pressEmergency()
        assertEquals("sip:999@example.org", calls().single().remoteAddress)
    }

    /**
     * Simulates a fix at 1.5, 2.5 that is ageSeconds old; for example, 60 gives a time one minute
     * before now.
     */
    private fun locate(ageSeconds: Long) {
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = 1.5
        location.longitude = 2.5
        location.time = System.currentTimeMillis() - ageSeconds * 1000
        shadowOf(application.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
    }

    private fun gpsHeaderOfACallTo(number: String): String? {
        // The call is placed through the phone controller, like a dial from the UI.
        BriaGraph.phoneCtrl.call(number, null, "", "test")
        idle() // Play services' task hands the location that the call asked for to the main looper, for the next call.
        return calls().last().headers["Geolocation"]
    }

    @Test
    fun outgoingCallsCarryTheGpsHeaderWhenTheFeatureAndThePermissionAllow() {
        settings.set(ESetting.FeatureAddGpsSipHeader, true)
        startControllers()
        startMainActivity()
        locate(0)
        // With the feature on but no location permission, the call carries no header.
        assertEquals(null, gpsHeaderOfACallTo("5551234"))

        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // This call only requests a location, and its header is ignored; the next call carries the
        // location it delivered.
        gpsHeaderOfACallTo("5551234")
        val header = gpsHeaderOfACallTo("5551234")!!
        // The header begins with the geo URI of the simulated fix; the header itself is the
        // failure message.
        assertTrue(header, header.startsWith("<geo:1.5,2.5>;timestamp="))

        settings.set(ESetting.AddGpsSipHeaderForEmergencyCallsOnly, true)
        // With the emergency-only setting, an ordinary number gets no header, while 911 gets the
        // same geo part; only the text before ';' is compared because the timestamp may change.
        assertEquals(null, gpsHeaderOfACallTo("5551234"))
        assertEquals(header.substringBefore(';'), gpsHeaderOfACallTo("911")!!.substringBefore(';'))
        settings.set(ESetting.FeatureAddGpsSipHeader, false)
        // Turning the feature off removes the header even from emergency calls.
        assertEquals(null, gpsHeaderOfACallTo("911"))
    }

    @Test
    fun aStaleLocationIsStillSentWhenNoFresherOneComes() {
        settings.set(ESetting.FeatureAddGpsSipHeader, true)
        startControllers()
        startMainActivity()
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locate(60)
        gpsHeaderOfACallTo("5551234")
        val header = gpsHeaderOfACallTo("5551234")!!
        // The timestamp is in epoch seconds; a fix 60 seconds old must be at least 59 seconds
        // behind now, which leaves one second of slack.
        assertTrue(System.currentTimeMillis() / 1000 - header.substringAfter("timestamp=").toLong() >= 59)
        // Asking for a fresh location on each call leaves no thread behind.
        val pools = { Thread.getAllStackTraces().keys.count { it.name.startsWith("pool-") } }
        // Counts live threads named "pool-" before the repeated calls, so any growth afterwards
        // would fail the assertion.
        val before = pools()
        repeat(3) { gpsHeaderOfACallTo("5551234") }
        assertTrue(pools() <= before)
    }
}
