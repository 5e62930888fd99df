/*
 * Robolectric tests cover the call notifications, the service's foreground status text and the API
 * access prompt. For the calls, they check the incoming-call channels chosen by the heads-up
 * setting, the overlay permission and an active call, answer and decline through the
 * notification's intents, the ongoing call's state text and hang-up, and a conference. Accounts
 * are written to settings before startControllers. The helpers then find notifications by channel
 * id, take the Intent saved in a PendingIntent through Robolectric shadows, and pass service
 * actions to ControllersService.onStartCommand themselves.
 */
package com.lanvino.common.notification

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Intent
import android.net.ConnectivityManager
import com.counterpath.sdk.SipConversation
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.ControllersService
import com.lanvino.stubs.collaboration.ConferenceServer
import com.lanvino.stubs.contacts.ContactsProviderStandIn
import com.lanvino.voip.startControllers
import com.lanvino.voip.ui.call.CallActivity
import com.lanvino.voip.waitFor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    private val settings = Settings.get(application)
    private val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))

    /** Accounts named by their users; "+push" registers one for push, "!" makes its registration fail. */
    private fun accounts(vararg users: String) = settings.set(ESetting.Accounts, JSONArray(users.map {
        // A name ending in "!" gets an empty domain, and PushEnabled is the string "true" or
        // "false"; for example, "carol+push!" gives domain "" and push "true".
        JSONObject(mapOf("UserName" to it, "Domain" to if (it.endsWith("!")) "" else "example.org",
            "PushEnabled" to it.contains("+push").toString()))
    }).toString())

    /**
     * Incoming calls always arrive on the first configured account.
     */
    private fun ring(number: String): SipConversation =
        BriaGraph.sipPhone.receiveCall(BriaGraph.sipPhone.accounts[0], "sip:$number@example.org")

    /**
     * Returns null when the channel has no notification or has more than one.
     */
    private fun posted(channel: String): Notification? = notifications.allNotifications.singleOrNull { it.channelId == channel }

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * Reads a PendingIntent stored in the notification's extras, such as the answer, decline or
     * hang-up intent, and returns its saved Intent.
     */
    private fun Notification.intent(extra: String) =
        shadowOf(extras.getParcelable(extra, PendingIntent::class.java)).savedIntent

    /**
     * The status text is the text of the last notification that ControllersService posted while
     * going to the foreground.
     */
    private fun status() = shadowOf(ControllersService.get()).lastForegroundNotification.text()

    /**
     * The index follows the order of the accounts written by accounts().
     */
    private fun unregister(index: Int) =
        BriaGraph.sipPhone.unregister(BriaGraph.accounts.getSipAccount(BriaGraph.accounts.getAccounts()[index])!!)

    @Test
    fun anIncomingCallRingsWithTheContactsNameAndIsAnsweredOrDeclinedFromItsNotification() {
        ContactsProviderStandIn.register(ContactsProviderStandIn.Contact(1, "Bob Builder", listOf("5551234")))
        accounts("alice")
        startControllers()
        val first = ring("5551234")
        // Channel "1" holds the ringing notification for a first incoming call.
        val ringing = posted("1")!!
        assertEquals("Bob Builder", ringing.extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person::class.java)!!.name)
        assertEquals(application.getString(R.string.tIncomingAudioCall), ringing.text())
        // Creating CallActivity with the answer intent connects the call and removes its ringing
        // notification.
        Robolectric.buildActivity(CallActivity::class.java, ringing.intent(Notification.EXTRA_ANSWER_INTENT)).create()
        assertEquals(SipConversation.State.Connected, first.state)
        assertNull(posted("1"))

        val second = ring("5559876")
        // A second call arriving while one is connected goes to the silent channel.
        val silent = posted("incoming_calls_silent_channel_id")!!
        Robolectric.buildActivity(CallActivity::class.java, silent.intent(Notification.EXTRA_DECLINE_INTENT)).create()
        assertEquals(SipConversation.State.Ended, second.state)
        assertNull(posted("incoming_calls_silent_channel_id"))
    }

    @Test
    fun theIncomingTypeFollowsTheHeadsUpSettingTheOverlayPermissionAndTheActiveCall() {
        settings.set(ESetting.NotificationsUseHeadsUp, false)
        accounts("alice")
        startControllers()
        val first = ring("5551111")
        // In the background, without leave to draw over other apps, the call still pops up.
        assertNotNull(posted("1"))
        // Ending the first call frees the channel before the overlay permission changes.
        first.remoteEnd()
        ShadowSettings.setCanDrawOverlays(true)
        val second = ring("5552222")
        // With heads-up off and the overlay permission granted, the call uses channel
        // "withoutHeadsUpId1" and shows the number as its text.
        assertEquals("5552222", posted("withoutHeadsUpId1")!!.text())
        BriaGraph.phoneCtrl.answer(second.handle)
        // While the answered call is active, a new ring uses the silent channel without heads-up.
        ring("5553333")
        assertNotNull(posted("incoming_calls_silent_without_headsup_channel_id"))
    }

    @Test
    fun anActiveCallShowsItsStateInTheOngoingNotificationAndHangsUpFromIt() {
        accounts("alice")
        startControllers()
        BriaGraph.phoneCtrl.call("5550000", null, "Carol", "test")
        val call = BriaGraph.sipPhone.conversations.single()
        // The ongoing notification's text follows the call from outgoing to in progress to held by
        // the other party.
        assertEquals(application.getString(R.string.tOutgoingCall), posted("calls_channel_id")!!.text())
        call.remoteAnswer()
        assertEquals(application.getString(R.string.tCallInProgress), posted("calls_channel_id")!!.text())
        call.remoteHold(true)
        val onHold = posted("calls_channel_id")!!
        assertEquals(application.getString(R.string.tOnHoldByOtherPartyGeneric), onHold.text())

        // The hang-up intent is passed to the service's onStartCommand, which ends the call and
        // removes the notification.
        ControllersService.get()!!.onStartCommand(onHold.intent(Notification.EXTRA_HANG_UP_INTENT), 0, 1)
        assertEquals(SipConversation.State.Ended, call.state)
        assertNull(posted("calls_channel_id"))
        // The ongoing notification turned off and on again with no call posts nothing.
        settings.set(ESetting.NotificationsActiveCallEnabled, false)
        settings.set(ESetting.NotificationsActiveCallEnabled, true)
        assertNull(posted("calls_channel_id"))
    }

    @Test
    fun aConferenceShowsTheConferenceStateInTheOngoingNotification() = ConferenceServer().use { server ->
        accounts("alice")
        settings.set(ESetting.CollaborationServerUrl, server.url)
        startControllers()
        BriaGraph.phoneCtrl.call("5550000", null, "Carol", "test")
        // Collaboration is started on top of the call, and the conference call appears
        // asynchronously, so the test polls for it.
        BriaGraph.collaborationController.startCollaboration(null, "test")
        waitFor { BriaGraph.collaborationController.hasConferenceCall() }
        BriaGraph.sipPhone.conversations.last().remoteAnswer()
        // More than one calls_channel_id notification may exist here, so the test filters all of
        // them and asks for any with the conference text.
        assertTrue(notifications.allNotifications.filter { it.channelId == "calls_channel_id" }
            .any { it.text() == application.getString(R.string.tConferenceCallInProgress) })
        // The conference stays shown when the other call ends.
        BriaGraph.sipPhone.conversations.first().remoteEnd()
        assertTrue(notifications.allNotifications.any { it.channelId == "calls_channel_id" })
    }

    @Test
    fun theStatusNotificationTellsRegisteredPushAndFailedAccountsAndNoNetwork() {
        settings.set(ESetting.FeaturePush, true)
        // alice registers, bob registers for push, and carol fails for lack of a domain, which
        // gives the counts 1, 1 and 1.
        accounts("alice", "bob+push", "carol+push!")
        startControllers()
        assertEquals(application.getString(R.string.tMultipleLoggedInWithPushAndFailed, 1, 1, 1), status())
        // Unregistering alice leaves one push account and one failed one.
        unregister(0)
        assertEquals(application.getString(R.string.tMultiplePushRegisteredAndFailed, 1, 1), status())

        shadowOf(application.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // With no active network, the connectivity broadcast makes the status append " - " and the
        // no-network text; the update is asynchronous.
        application.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor { status().endsWith(" - " + application.getString(R.string.tNoDataNetworkAvailable)) }
    }

    @Test
    fun theStatusTellsAPartialLoginAndAFailedPrimaryAccount() {
        // The first account, eve, fails, while alice registers, which gives a partial login;
        // unregistering alice then leaves only the failed primary account.
        accounts("eve!", "alice")
        startControllers()
        assertEquals(application.getString(R.string.tPartialLoggedIn), status())
        unregister(1)
        assertEquals(application.getString(R.string.tAccountRegistrationFailed), status())
    }

    @Test
    fun turningTheStatusSettingOffRemovesTheStatusNotification() {
        accounts("alice")
        startControllers()
        settings.set(ESetting.NotificationsStatusEnabled, false)
        // Turning the status setting off stops the service's foreground state.
        assertTrue(shadowOf(ControllersService.get()).isForegroundStopped)
    }

    @Test
    fun theApiAccessNotificationTellsTheListenerOfAcceptDeclineAndDismiss() {
        startControllers()
        val service = ControllersService.get()!!
        // The three choices are action 0, action 1 and the delete intent, used for agent0, agent1
        // and agent2; only agent0, whose prompt got action 0, ends up allowed.
        listOf<(Notification) -> PendingIntent>({ it.actions[0].actionIntent }, { it.actions[1].actionIntent }, { it.deleteIntent })
            .forEachIndexed { i, choice ->
                service.notificationBriaApi.showNotification("agent$i")
                // The chosen intent goes to the service's onStartCommand, and the prompt must
                // disappear afterwards.
                service.onStartCommand(shadowOf(choice(posted("bria_web_socket_api_channel")!!)).savedIntent, 0, 1)
                assertNull(posted("bria_web_socket_api_channel"))
            }
        assertEquals(listOf(true, false, false), (0..2).map { service.apiAccessControl.isAllowed("agent$it") })

        // A dismiss intent left from before the app restarted, when the request ids began again at this one.
        val id = NotificationHelper.getBriaApiSecurityNotificationId() + 4
        PendingIntent.getService(application, id + 1, Intent(application, service.javaClass).setAction("NOTIFICATION_DISMISSED_BRIA_API")
            .putExtra(NotificationBriaApi.NOTIFICATION_API_ACCESS_APPLICATION_EXTRA, "agent0"), PendingIntent.FLAG_IMMUTABLE)
        service.notificationBriaApi.showNotification("agent3")
        assertEquals("agent3", posted("bria_web_socket_api_channel")!!.deleteIntent.let { shadowOf(it).savedIntent }
            .getStringExtra(NotificationBriaApi.NOTIFICATION_API_ACCESS_APPLICATION_EXTRA))
    }
}
