/*
 * Runs MainActivity's first-run wizard under Robolectric, with the controllers started by
 * startControllers(). It checks each page's texts, which button stores which setting, and when
 * pages are skipped. Each test shapes the page list before start() by setting ESetting values,
 * granting permissions or switching location services. Marking every EWizardPage's doneSetting but
 * one leaves only that page due. After the permission pages the What's New pager follows, and
 * getPagesToShow() reports which pages are still due.
 */
package com.lanvino.voip.ui.wizard

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings.Secure
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.wizard.WizardManager.EWizardPage
import com.lanvino.stubs.onboarding.OnboardingServer
import com.lanvino.voip.R
import com.lanvino.voip.startControllers
import com.lanvino.voip.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WizardTest {
    /**
     * Declared before settings, because Kotlin runs property initialisers in declaration order.
     */
    private val application = startControllers()
    private val settings = BriaGraph.getSettings()

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun setLocationEnabled(enabled: Boolean) {
        // Sets the enabled flag that the shadow LocationManager reports during the test.
        shadowOf(application.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(enabled)
    }

    /**
     * Returns null when the view is not in the current layout, so callers can assert that a page
     * has gone.
     */
    private fun MainActivity.text(id: Int): String? = findViewById<TextView>(id)?.text?.toString()

    @Test
    fun eachPageShowsItsTextsAndSkipStoresNeverShow() {
        // Location is off, so the location-services page is among the six pages walked below.
        setLocationEnabled(false)
        val activity = start()
        val pages = listOf(
            Triple(R.string.tBtConnectPermission, R.string.tBtConnectPermissionDesc, ESetting.BluetoothPermissionsNeverShow),
            Triple(R.string.tCallHeadsTitle, R.string.tCallHeadDescription, ESetting.CallHeadNeverShow),
            Triple(R.string.tLocationPermissionTitle, R.string.tLocationPermissionDescriptionBT, ESetting.LocationPermissionNeverShow),
            Triple(R.string.tLocationServicesTitle, R.string.tLocationServiceDescriptionBT, ESetting.LocationServicesNeverShow),
            Triple(R.string.tMicrophonePermission, R.string.tMicrophonePermissionDesc, ESetting.MicrophonePermissionNeverShow),
            Triple(R.string.tPhonePermission, R.string.tPhoneStateDescription, ESetting.PhoneStateRequestPermission),
        )
        // Each left-button click moves the wizard on, so the triples must follow the order in
        // which the pages appear.
        for ((title, description, neverShow) in pages) {
            assertEquals(activity.getString(title), activity.text(R.id.wizard_title))
            // The description resource holds an {APP_NAME} placeholder, which the page shows
            // filled with "Lanvino".
            assertEquals(activity.getString(description).replace("{APP_NAME}", "Lanvino"), activity.text(R.id.wizard_description))
            // Only the phone-state page labels its left button Decline; the other pages say Skip.
            assertEquals(activity.getString(if (neverShow == ESetting.PhoneStateRequestPermission) R.string.tDecline else R.string.tSkip),
                activity.text(R.id.wizard_button_left))
            assertFalse(settings.getBool(neverShow))
            activity.findViewById<View>(R.id.wizard_button_left).performClick()
            assertTrue(settings.getBool(neverShow))
        }
        assertNotNull(activity.findViewById<ViewPager>(R.id.whats_new_pager))
        // Once all six pages are answered, only What's New remains due.
        assertEquals(listOf(EWizardPage.WhatsNew), BriaGraph.getWizardManager().getPagesToShow())
    }

    @Test
    fun answeredPagesAreSkippedAndShowAsksForThePermission() {
        // Bluetooth and call-head pages are already answered and location is granted and on, so
        // the wizard is expected to open on the microphone page.
        settings.set(ESetting.BluetoothPermissionsNeverShow, true)
        settings.set(ESetting.CallHeadNeverShow, true)
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        setLocationEnabled(true)
        settings.set(ESetting.FeatureAddGpsSipHeader, true)
        val activity = start()

        assertEquals(activity.getString(R.string.tMicrophonePermission), activity.text(R.id.wizard_title))
        activity.findViewById<View>(R.id.wizard_button_right).performClick()
        // The right button asks for RECORD_AUDIO. No answer is fed back, yet the wizard moves on
        // to the phone page.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Asking is not declining, so the microphone never-show flag stays false.
        assertFalse(settings.getBool(ESetting.MicrophonePermissionNeverShow))
        assertEquals(activity.getString(R.string.tPhonePermission), activity.text(R.id.wizard_title))
    }

    @Test
    fun phoneStateRegistersTheDeviceWithTheOnboardingServer() {
        // use closes the server when the block ends, also when an assertion fails.
        OnboardingServer().use { server ->
            settings.set(ESetting.OnboardingServerUrl, server.registerUrl)
            Secure.putString(application.contentResolver, Secure.ANDROID_ID, "device-1")
            // Every other page is marked done, so the wizard opens straight on the phone-state
            // page.
            EWizardPage.values().filter { it != EWizardPage.PhoneState }.forEach { settings.set(it.doneSetting, true) }
            val activity = start()
            assertEquals(activity.getString(R.string.tPhonePermission), activity.text(R.id.wizard_title))

            activity.findViewById<View>(R.id.wizard_button_right).performClick()
            // The registration reaches the server from another thread, so the test polls for up to
            // 10 000 ms in 20 ms steps instead of draining the looper.
            val deadline = System.currentTimeMillis() + 10_000
            while (server.registrations.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
            // The server holds one registration, keyed by the ANDROID_ID set above, with the app
            // name as its value.
            assertEquals(mapOf("device-1" to "Lanvino"), server.registrations.toMap())
            assertTrue(settings.getBool(ESetting.PhoneStateRequestPermission))
            assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
            // The wizard layout is gone once the last page is done.
            assertNull(activity.findViewById<View>(R.id.wizard_title))
        }
    }

    @Test
    fun wizardTweakInDebugModeShowsEveryPageAgain() {
        // Marks the running app debuggable, the mode that the tweak needs.
        application.applicationInfo.flags = application.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        EWizardPage.values().filter { it != EWizardPage.PhoneState }.forEach { settings.set(it.doneSetting, true) }
        val activity = start()
        // A long press on the logo turns WizardTweak on.
        activity.findViewById<View>(R.id.wizard_logo).performLongClick()
        assertTrue(settings.getBool(ESetting.WizardTweak))
        activity.findViewById<View>(R.id.wizard_button_left).performClick()
        // With the tweak on, answering a page puts every page back on the list, in enum order.
        assertEquals(EWizardPage.values().toList(), BriaGraph.getWizardManager().getPagesToShow())
    }

    @Test
    fun whatsNewBuildsItsPagesAndStoresCompletion() {
        EWizardPage.values().filter { it != EWizardPage.WhatsNew }.forEach { settings.set(it.doneSetting, true) }
        val activity = start()
        // The main looper is drained first, so the pager's posted work has run before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val pager = activity.findViewById<ViewPager>(R.id.whats_new_pager)
        assertEquals(2, pager.adapter!!.count)
        assertEquals("Welcome to Lanvino", activity.text(R.id.whats_new_title))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.whats_new_skip).visibility)

        activity.findViewById<View>(R.id.whats_new_next).performClick()
        assertEquals(1, pager.currentItem)
        // After the first Next click the pager is on its second page and completion is not yet
        // stored; only the Next click on the last page stores it.
        assertFalse(settings.getBool(ESetting.WhatsNewComplete))
        activity.findViewById<View>(R.id.whats_new_next).performClick()
        assertTrue(settings.getBool(ESetting.WhatsNewComplete))
        assertNull(activity.findViewById<View>(R.id.whats_new_pager))
    }
}
