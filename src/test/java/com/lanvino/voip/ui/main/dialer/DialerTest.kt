/*
 * Robolectric tests of the dialer tab, its quick-start menu, the call-mode chooser and links
 * opened from other apps. Each test first writes one account as JSON through account() and then
 * starts the controllers and MainActivity. Quick-start items are chosen by clicking their labels
 * in the latest dialog. Placed calls are read as the full remote addresses of the phone's
 * conversations, in order.
 */
package com.lanvino.voip.ui.main.dialer

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.telecom.TelecomManager
import android.view.View
import android.widget.EditText
import androidx.core.os.bundleOf
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.ControllersService
import com.lanvino.common.util.genband.ssd.GenbandCallMode
import com.lanvino.stubs.collaboration.ConferenceServer
import com.lanvino.voip.R
import com.lanvino.voip.click
import com.lanvino.voip.idle
import com.lanvino.voip.startControllers
import com.lanvino.voip.startMainActivity
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.contacts.genband.GenbandCallModePresenter
import com.lanvino.voip.ui.shared.SplashActivity
import com.lanvino.voip.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DialerTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    private val settings = Settings.get(application)

    private fun account(vararg extra: Pair<String, String>) {
        // Map addition lets extra replace the defaults, so account("Domain" to "") gives an
        // account with an empty domain.
        val values = mapOf("UserName" to "alice", "Domain" to "example.org") + extra
        settings.set(ESetting.Accounts, "[" + org.json.JSONObject(values).toString() + "]")
    }

    private fun calls() = BriaGraph.sipPhone.conversations.map { it.remoteAddress }

    private fun openDialer(): MainActivity {
        startControllers()
        return startMainActivity().also { it.window.decorView.click(it.getString(R.string.tDialer)) }
    }

    private fun MainActivity.type(number: String) = findViewById<EditText>(R.id.dialer_edit).setText(number)

    private fun MainActivity.openQuickStart(): View {
        window.decorView.click(getString(R.string.tQuickStart))
        // Returns the decor view of the most recent dialog, which is the menu just opened.
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    @Test
    fun quickStartItemsPlaceTheirCallsOrShowTheirErrors() {
        // The dial prefix 9, the voicemail number and two options are passed as account fields.
        // Those options enable the CallGrabber and MeetMe items.
        account("DialPrefix" to "9", "VoiceMailNumber" to "8000", "GenbandAccEnableCallGrabber" to "true",
            "GenbandAccEnableMeetMeConference" to "true")
        settings.set(ESetting.FeatureGenband, true)
        // A custom item shown as "Pager" that dials *99.
        settings.set(ESetting.QuickStartCustomItems, """[{"code":"*99","displayText":"Pager","icon":"megaphone"}]""")
        settings.set(ESetting.FeatureBroadWorks, true)
        settings.set(ESetting.BroadWorksEnabled, true)
        val activity = openDialer()
        BriaGraph.billingCtrl.recordPurchase(EBillingItem.BroadWorksFeature)
        activity.type("555-1234")
        // Each item places one call and closes the menu. PrefixCall dials 9 plus the digits
        // without the dash. CallBack dials the number as typed. VoiceMail dials 8000. CallGrabber
        // dials *13, PushToVoip *12, Pager *99 and PullCall *11.
        listOf("PrefixCall", "CallBack", "VoiceMail", "CallGrabber", "PushToVoip", "Pager", "PullCall").forEach {
            activity.openQuickStart().click(it)
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        }
        assertEquals(listOf("95551234", "555-1234", "8000", "*13", "*12", "*99", "*11").map { "sip:$it@example.org" }, calls())

        // MeetMe is enabled but has no configuration, so an alert appears instead of a call.
        activity.openQuickStart().click("MeetMe")
        assertEquals(activity.getString(R.string.tMeetMeNotConfigured), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // A text with no usable number makes PrefixCall place nothing, so the count stays at
        // seven.
        activity.type("no/number")
        activity.openQuickStart().click("PrefixCall")
        assertEquals(7, calls().size)
    }

    @Test
    fun anAccountThatIsNotRegisteredCannotCall() {
        // An account with an empty domain is not registered. PrefixCall shows a toast and no call
        // starts.
        account("Domain" to "", "DialPrefix" to "9")
        val activity = openDialer()
        activity.type("5551234")
        activity.openQuickStart().click("PrefixCall")
        assertEquals(activity.getString(R.string.tAccountNotRegistered), ShadowToast.getTextOfLatestToast())
        assertTrue(calls().isEmpty())
    }

    @Test
    fun conferencesAreHostedJoinedScheduledAndCopied() = ConferenceServer().use { server ->
        account()
        settings.set(ESetting.FeatureCollaboration, true)
        settings.set(ESetting.CollaborationServerUrl, server.url)
        val quickStart = openDialer().openQuickStart()
        // Hosting calls conf-1 on the account's domain and marks a conference call.
        // StartConference adds a second call.
        quickStart.click("HostConference")
        waitFor { calls().isNotEmpty() }
        assertEquals("sip:conf-1@example.org", calls().single())
        assertTrue(BriaGraph.collaborationController.hasConferenceCall())
        quickStart.click("StartConference")
        waitFor { calls().size == 2 }

        // The copied link is the server URL followed by "/vccs/1". Scheduling starts another
        // activity.
        quickStart.click("CopyConferenceLink")
        val clipboard = application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        waitFor { clipboard.hasPrimaryClip() }
        assertEquals(server.url + "/vccs/1", clipboard.primaryClip!!.getItemAt(0).text)
        quickStart.click("ScheduleConference")
        waitFor { shadowOf(application).nextStartedActivity != null }
    }

    @Test
    fun starCodesGoAsDtmfToTheActiveCallOrAsNewCallsUpToTheLimit() {
        account()
        // Adds a quick-start item labelled with this code.
        settings.set(ESetting.StarCodes, "*72")
        val activity = openDialer()
        activity.openQuickStart().click("*72")
        assertEquals(listOf("sip:*72@example.org"), calls())
        // Once the call is answered, the same item sends "*72" as DTMF on it instead of placing a
        // new call.
        BriaGraph.sipPhone.conversations.single().remoteAnswer()
        activity.openQuickStart().click("*72")
        assertEquals("*72", BriaGraph.sipPhone.conversations.single().sentDtmf.toString())

        // The *72 call is ended, which leaves two calls. The item then shows the max-calls alert
        // and places nothing, so the count stays at two.
        BriaGraph.phoneCtrl.call("5551234", null, "", "test")
        BriaGraph.sipPhone.conversations.first().end()
        BriaGraph.phoneCtrl.call("5551235", null, "", "test")
        activity.openQuickStart().click("*72")
        assertEquals(activity.getString(R.string.tMaxCallsReached), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(2, calls().size)
    }

    @Test
    fun genbandDialerShowsVoicemailKeepsTheNumberAndTakesItFromTheCallModeScreen() {
        // With this call mode, Call opens a mode chooser first. The voicemail button is visible on
        // the Genband dialer.
        account("GenbandMobileDataCallingMode" to GenbandCallMode.MOBILE_DATA_CLIENT_MODE_NONE.intValue.toString())
        settings.set(ESetting.FeatureGenband, true)
        val activity = openDialer()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dialer_voicemail).visibility)
        activity.type("5551234")
        activity.window.decorView.click(activity.getString(R.string.tCall))
        val chooser = ShadowDialog.getLatestDialog().window!!.decorView
        // Choosing VoIP places the SIP call and clears the field.
        chooser.click(activity.getString(R.string.tCallModeVoip))
        assertEquals(listOf("sip:5551234@example.org"), calls())
        assertEquals("", activity.findViewById<EditText>(R.id.dialer_edit).text.toString())

        activity.onBackPressedDispatcher.onBackPressed()
        activity.window.decorView.click(activity.getString(R.string.tDialer))
        // Pressing Call with an empty field puts the last dialled number back instead of calling.
        activity.window.decorView.click(activity.getString(R.string.tCall))
        assertEquals("5551234", activity.findViewById<EditText>(R.id.dialer_edit).text.toString())
    }

    @Test
    fun callModeChooserCallsInEachModeAndCellularFallsBackToTheChooser() {
        account()
        startControllers()
        val telecom = shadowOf(application.getSystemService(Context.TELECOM_SERVICE) as TelecomManager)
        // The number comes from the configuration bundle. The NONE mode places nothing.
        val presenter = GenbandCallModePresenter().apply { setConfiguration(bundleOf("FRIEND_NAME" to "5551234")) }
        presenter.call(GenbandCallMode.MOBILE_DATA_CLIENT_MODE_NONE)
        assertTrue(calls().isEmpty())
        // Cellular mode dials a tel: URI through the telecom service. Without the call-phone
        // permission it starts a chooser intent instead.
        presenter.call(GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_CS)
        assertEquals(Uri.parse("tel:5551234"), telecom.lastOutgoingCall.address)
        telecom.setCallPhonePermission(false)
        presenter.call(GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_CS)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(application).nextStartedActivity.action)
        // With activity checking on, nothing resolves the intent, so a toast with the number
        // appears.
        shadowOf(application).checkActivities(true)
        presenter.call(GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_CS)
        assertEquals(application.getString(R.string.tAppWasNotFoundWhenTryingToDial, "5551234"), ShadowToast.getTextOfLatestToast())
        // SSD mode records its call code on the phone controller. SSD and C2DIAL together leave
        // two SIP calls.
        presenter.call(GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_SSD)
        assertEquals(GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_SSD, BriaGraph.phoneCtrl.genbandSpecificCallCode)
        presenter.call(GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_C2DIAL)
        assertEquals(2, calls().size)
    }

    @Test
    fun linksFromOtherAppsPlaceTheCallFromAColdStartAndFillTheDialerOfTheRunningApp() {
        account()
        shadowOf(application).grantPermissions(Manifest.permission.CALL_PHONE)
        // Before the app has started, MainActivity hands the call to the splash, which starts the app and forwards it.
        val handOff = shadowOf(open(Intent(Intent.ACTION_CALL, Uri.parse("sip:5559876@example.org")))).nextStartedActivity
        // The splash is built with the handed-off intent. It asks to start ControllersService,
        // which is created here because Robolectric only records the request.
        Robolectric.buildActivity(SplashActivity::class.java, handOff).setup()
        Robolectric.buildService(ControllersService::class.java, shadowOf(application).nextStartedService).create()
        idle()
        // The activity that the splash started is opened and recreated. After idling, the sip:
        // call has been placed.
        open(shadowOf(application).nextStartedActivity).recreate()
        idle()
        assertEquals(listOf("sip:5559876@example.org"), calls())
        // With the app running, a tel: view link fills the dialer field rather than calling.
        val activity = open(Intent(Intent.ACTION_VIEW, Uri.parse("tel:5551234")))
        assertEquals("5551234", activity.findViewById<EditText>(R.id.dialer_edit).text.toString())
    }

    /** Opens the activity that Android resolves [intent] to from the manifest, as for another app's link. */
    private fun open(intent: Intent): MainActivity {
        // Fails unless the manifest routes intent to MainActivity, so the test also covers the
        // intent filters.
        assertEquals(MainActivity::class.java.name, application.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }
}
