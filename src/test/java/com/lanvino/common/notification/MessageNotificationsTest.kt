package com.lanvino.common.notification

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import com.counterpath.sdk.SipContactStore
import java.io.ByteArrayOutputStream
import androidx.core.app.RemoteInput
import com.counterpath.sdk.SipAccount
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.stubs.contacts.ContactsProviderStandIn
import com.lanvino.voip.startControllers
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MessageNotificationsTest {
    init {
        BriaGraph.getSettings().set(ESetting.Accounts, """[{"UserName":"me","Domain":"lanvino.com"},{"UserName":"me","Domain":"chat.lanvino.com","AccountType":"Xmpp"}]""")
    }

    private val application = startControllers()
    private val account: SipAccount = BriaGraph.accounts.getSipAccount(BriaGraph.accounts.getPrimaryAccount()!!)!!
    private val switch = BriaGraph.sipPhone.messages
    private val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))

    private fun receive(from: String, text: String): Notification {
        switch.receive(account, from, text)
        waitFor { notifications.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == text } }
        return notifications.allNotifications.single { it.extras.getCharSequence(Notification.EXTRA_TEXT) == text }
    }

    private val messages get() = notifications.allNotifications.filter { it.channelId == NotificationMessages.CHANNEL_ID }

    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /** Hands the action's intent to the receiver that the app names for notification actions. */
    private fun act(pendingIntent: PendingIntent, results: Bundle? = null) {
        val intent = Intent(shadowOf(pendingIntent).savedIntent)
        results?.let { RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(NotificationMessages.KEY_REPLY_TEXT).build()), intent, it) }
        ModuleClassFinder.getInstance().notificationActionReceiverClass.getDeclaredConstructor().newInstance().onReceive(application, intent)
    }

    private fun Notification.action(label: Int) = actions.single { it.title == application.getString(label) }.actionIntent

    @Test
    fun oneOnOneMessageNotificationRepliesMarksReadAndIsDismissed() {
        ContactsProviderStandIn.register(ContactsProviderStandIn.Contact(1, "Bob", listOf("5551234")))
        val first = receive("5551234@lanvino.com", "hi")
        assertEquals("Bob", first.title)
        assertNotNull(first.getLargeIcon())
        val open = shadowOf(first.contentIntent).savedIntent
        assertEquals("CONVERSATION", open.getStringExtra("EXTRA_SCREEN"))

        act(first.action(com.lanvino.common.R.string.tReply), Bundle().apply { putCharSequence(NotificationMessages.KEY_REPLY_TEXT, "on my way") })
        assertEquals("5551234@lanvino.com" to "on my way", switch.outbox.single().let { it.to to it.text })
        assertEquals(emptyList<Notification>(), messages)

        val second = receive("5551234@lanvino.com", "where?")
        val conversationId = open.getLongExtra(NotificationMessages.EXTRA_CONVERSATION_ID, -1)
        assertEquals(ImStatusData.INCOMING_UNREAD, BriaGraph.imData.getNMessageWithOffsetForConversation(conversationId, 0, 1).single().status)
        act(second.action(com.lanvino.common.R.string.tMarkRead))
        assertEquals(ImStatusData.INCOMING_READ, BriaGraph.imData.getNMessageWithOffsetForConversation(conversationId, 0, 1).single().status)
        assertEquals(emptyList<Notification>(), messages)

        act(receive("5551234@lanvino.com", "bye").deleteIntent)
        assertEquals(emptyList<Notification>(), messages)

        // Tapped, it opens the conversation, whose messages then arrive read and without a notification.
        Robolectric.buildActivity(MainActivity::class.java, open).setup()
        waitFor { BriaGraph.chatApi.openConversationId == conversationId }
        switch.receive(account, "5551234@lanvino.com", "here")
        assertEquals(ImStatusData.INCOMING, BriaGraph.imData.getNMessageWithOffsetForConversation(conversationId, 0, 1).single().status)
        assertEquals(emptyList<Notification>(), messages)
    }

    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun otherActionsReachTheirUseCasesAndUnknownOnesAreOnlyLogged() {
        receive("amy@lanvino.com", "one")
        receive("bob@lanvino.com", "two")
        val creator = NotificationActionDispatcher.IntentCreator(application, ModuleClassFinder.getInstance())
        val receiver = ModuleClassFinder.getInstance().notificationActionReceiverClass.getDeclaredConstructor().newInstance()
        receiver.onReceive(application, creator.createIntentForBroadcastReceiver(NotificationActionDispatcher.Action.MultipleConversationsDismissed, Bundle()))
        assertEquals(emptyList<Notification>(), messages)

        receiver.onReceive(application, creator.createIntentForBroadcastReceiver(NotificationActionDispatcher.Action.PttCallDismissed, Bundle()))
        assertEquals(listOf("PTT notification dismissed"), logged("UseCasePttNotificationDismissed"))
        assertEquals(listOf("ui_interaction notifications MultipleConversationsDismissed", "ui_interaction notifications PttCallDismissed"),
            logged("FirebaseEventsExecutor"))

        receiver.onReceive(application, Intent(application, receiver.javaClass).setAction("Unknown"))
        receiver.onReceive(application, Intent(application, receiver.javaClass))
        assertEquals(listOf("bug: Unknown kind: Unknown.", "bug: Action is empty."), logged("DispatchNotificationAction").filter { it.startsWith("bug") })
        assertEquals(2, logged("FirebaseEventsExecutor").size)
    }

    private fun sender(type: ChatType, participants: String) = getAvatarAndDisplayNameForNotifications(application, application::getString,
        BriaGraph.getXmppBuddies(), { null }, ImConversationData(1, type.typeId, participants, participants, "me@lanvino.com", null))

    @Test
    fun senderNameFallsBackToTheAddressAndAvatarToTheDefault() {
        val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        BriaGraph.sipPhone.contacts(BriaGraph.accounts.getSipAccount(BriaGraph.accounts.getAccounts().single { it.type == EAccountType.Xmpp })!!).buddies
            .add(SipContactStore.Buddy("xmpp:bob@chat.lanvino.com", "Bob", photo.toByteArray()))
        val buddy = sender(ChatType.XMPP, "xmpp:bob@chat.lanvino.com")
        assertEquals("Bob" to 3, buddy.displayName to buddy.avatar!!.width)
        val xmpp = sender(ChatType.XMPP, "xmpp:amy@chat.lanvino.com")
        assertEquals("amy@chat.lanvino.com", xmpp.displayName)
        assertNotNull(xmpp.avatar)
        assertEquals(AvatarAndDisplayNameForNotifications(null, "amy"), sender(ChatType.XMPP, "amy"))
        assertEquals("5551234@lanvino.com", sender(ChatType.SIP, "sip:5551234@lanvino.com").displayName)
        assertEquals("5551234", sender(ChatType.SMS_API, "sms:5551234@sms.lanvino.com").displayName)
    }
}
