/*
 * Robolectric tests cover message notifications: how they are posted for one-on-one, room and
 * group messages and file offers, how sender names and avatars are chosen, and how each action
 * reaches the app's notification action receiver. The init block writes a SIP and an XMPP account
 * before the property initializers run startControllers and look up the primary account, so the
 * declaration order matters. Notifications are found by their text after polling. act takes the
 * Intent saved in a PendingIntent, optionally adds a RemoteInput reply, and passes it to the
 * receiver's onReceive directly. Actions with no notification at hand are built with the
 * IntentCreator.
 */
package com.lanvino.common.notification

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import com.counterpath.sdk.SipContactStore
import java.io.ByteArrayOutputStream
import androidx.core.app.RemoteInput
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipMessageSwitch
import androidx.core.os.bundleOf
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ConversationMessageId
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.fileupload.EXTRA_TRANSFER_HANDLE
import com.lanvino.common.messagingandpresence.EXTRA_CHAT_ROOM_ID
import java.io.File
import java.util.concurrent.CountDownLatch
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.storiodb.entities.MessageFlag
import com.lanvino.common.controller.im.storiodb.entities.MessagePrefix
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.stubs.contacts.ContactsProviderStandIn
import com.lanvino.stubs.fileshare.FileShareServer
import com.lanvino.voip.startControllers
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MessageNotificationsTest {
    /**
     * Kotlin runs this block before the property initializers below, so the accounts exist when
     * startControllers runs and the primary account is read.
     */
    init {
        BriaGraph.getSettings().set(ESetting.Accounts, """[{"UserName":"me","Domain":"lanvino.com"},{"UserName":"me","Domain":"chat.lanvino.com","AccountType":"Xmpp"}]""")
    }

    private val application = startControllers()
    /**
     * The !! operators make construction fail if there is no primary account or no SIP account for
     * it.
     */
    private val account: SipAccount = BriaGraph.accounts.getSipAccount(BriaGraph.accounts.getPrimaryAccount()!!)!!
    /**
     * The stub message switch both injects incoming messages and records outgoing ones in its
     * outbox.
     */
    private val switch = BriaGraph.sipPhone.messages
    private val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))

    private fun receive(from: String, text: String): Notification {
        switch.receive(account, from, text)
        return posted(text)
    }

    private fun posted(text: String): Notification {
        // Polls until a notification with this exact text exists; single then fails if two
        // notifications share the text.
        waitFor { notifications.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == text } }
        return notifications.allNotifications.single { it.extras.getCharSequence(Notification.EXTRA_TEXT) == text }
    }

    /**
     * The getter re-reads on every access and keeps only the message channel, so an empty list
     * means no message notification is left.
     */
    private val messages get() = notifications.allNotifications.filter { it.channelId == NotificationMessages.CHANNEL_ID }

    /**
     * If the title extra is missing, toString() on null yields the string "null".
     */
    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /**
     * Builds broadcast intents for named actions, for the cases that have no notification to take
     * them from.
     */
    private val creator = NotificationActionDispatcher.IntentCreator(application, ModuleClassFinder.getInstance())
    /**
     * The receiver class comes from ModuleClassFinder and is created through its no-argument
     * constructor.
     */
    private val receiver = ModuleClassFinder.getInstance().notificationActionReceiverClass.getDeclaredConstructor().newInstance()

    /**
     * Reads the one message at offset 0 of the conversation, which the assertions below treat as
     * its latest; single fails if the conversation is empty.
     */
    private fun last(conversationId: Long) = BriaGraph.imData.getNMessageWithOffsetForConversation(conversationId, 0, 1).single()

    /** Hands the action's intent, with the [reply] typed, to the receiver that the app names for notification actions. */
    private fun act(pendingIntent: PendingIntent, reply: String? = null) {
        // Copying the intent keeps the shadow's saved intent unchanged when reply results are
        // added to it.
        val intent = Intent(shadowOf(pendingIntent).savedIntent)
        // Attaches the reply under KEY_REPLY_TEXT as a RemoteInput result, the form an inline
        // reply takes.
        reply?.let { RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(NotificationMessages.KEY_REPLY_TEXT).build()), intent,
            Bundle().apply { putCharSequence(NotificationMessages.KEY_REPLY_TEXT, it) }) }
        receiver.onReceive(application, intent)
    }

    /**
     * Picks the action whose title equals the string resource; single fails if the action is
     * missing or appears twice.
     */
    private fun Notification.action(label: Int) = actions.single { it.title == application.getString(label) }.actionIntent

    @Test
    fun oneOnOneMessageNotificationRepliesMarksReadAndIsDismissed() {
        // The registered contact lets the number 5551234 resolve to the name Bob.
        ContactsProviderStandIn.register(ContactsProviderStandIn.Contact(1, "Bob", listOf("5551234")))
        val first = receive("5551234@lanvino.com", "hi")
        assertEquals("Bob", first.title)
        assertNotNull(first.getLargeIcon())
        val open = shadowOf(first.contentIntent).savedIntent
        // Tapping the notification is meant to open the conversation screen.
        assertEquals("CONVERSATION", open.getStringExtra("EXTRA_SCREEN"))

        act(first.action(com.lanvino.common.R.string.tReply), "on my way")
        // The reply goes to the sender's address with the typed text, and sending it clears the
        // notification.
        assertEquals("5551234@lanvino.com" to "on my way", switch.outbox.single().let { it.to to it.text })
        assertEquals(emptyList<Notification>(), messages)

        val second = receive("5551234@lanvino.com", "where?")
        // The conversation id is read from the tap intent; -1 is only the default when the extra
        // is missing.
        val conversationId = open.getLongExtra(NotificationMessages.EXTRA_CONVERSATION_ID, -1)
        assertEquals(ImStatusData.INCOMING_UNREAD, last(conversationId).status)
        // Mark-read moves the newest message from INCOMING_UNREAD to INCOMING_READ and clears the
        // notification.
        act(second.action(com.lanvino.common.R.string.tMarkRead))
        assertEquals(ImStatusData.INCOMING_READ, last(conversationId).status)
        assertEquals(emptyList<Notification>(), messages)

        // The delete intent stands for the user swiping the notification away.
        act(receive("5551234@lanvino.com", "bye").deleteIntent)
        assertEquals(emptyList<Notification>(), messages)

        assertTappedOpensItRead(open, conversationId) { switch.receive(account, "5551234@lanvino.com", "here") }
    }

    /** Tapped, the notification opens the conversation [id], whose messages then arrive read and without a notification. */
    private fun assertTappedOpensItRead(open: Intent, id: Long, receiveAnother: () -> Unit) {
        // Starts MainActivity with the tap intent, as the launcher of the notification would.
        Robolectric.buildActivity(MainActivity::class.java, open).setup()
        // The open conversation is set asynchronously, so the test polls for it.
        waitFor { BriaGraph.chatApi.openConversationId == id }
        receiveAnother()
        // A message arriving in the open conversation is stored as INCOMING, neither unread nor
        // read, and posts nothing.
        assertEquals(ImStatusData.INCOMING, last(id).status)
        assertEquals(emptyList<Notification>(), messages)
    }

    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun otherActionsReachTheirUseCasesAndUnknownOnesAreOnlyLogged() {
        receive("amy@lanvino.com", "one")
        receive("bob@lanvino.com", "two")
        // With two conversations notified, the MultipleConversationsDismissed action clears both.
        receiver.onReceive(application, creator.createIntentForBroadcastReceiver(NotificationActionDispatcher.Action.MultipleConversationsDismissed, Bundle()))
        assertEquals(emptyList<Notification>(), messages)

        receiver.onReceive(application, creator.createIntentForBroadcastReceiver(NotificationActionDispatcher.Action.PttCallDismissed, Bundle()))
        // The PTT dismissal only writes a log line.
        assertEquals(listOf("PTT notification dismissed"), logged("UseCasePttNotificationDismissed"))
        // Each handled action logs one analytics event that names the action.
        assertEquals(listOf("ui_interaction notifications MultipleConversationsDismissed", "ui_interaction notifications PttCallDismissed"),
            logged("FirebaseEventsExecutor"))

        // An unknown action and a missing action each log a "bug" line; the count of 2 below shows
        // that neither adds an analytics event.
        receiver.onReceive(application, Intent(application, receiver.javaClass).setAction("Unknown"))
        receiver.onReceive(application, Intent(application, receiver.javaClass))
        assertEquals(listOf("bug: Unknown kind: Unknown.", "bug: Action is empty."), logged("DispatchNotificationAction").filter { it.startsWith("bug") })
        assertEquals(2, logged("FirebaseEventsExecutor").size)
    }

    /**
     * Builds a conversation of the given type whose participant fields both hold the given
     * address, and passes a photo lookup that always returns null.
     */
    private fun sender(type: ChatType, participants: String) = getAvatarAndDisplayNameForNotifications(application, application::getString,
        BriaGraph.getXmppBuddies(), { null }, ImConversationData(1, type.typeId, participants, participants, "me@lanvino.com", null))

    @Test
    fun senderNameFallsBackToTheAddressAndAvatarToTheDefault() {
        // A 3×3 PNG lets the avatar's width of 3 prove that the buddy's own photo was used.
        val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The buddy is added to the XMPP account's contact store, which getXmppBuddies reads.
        BriaGraph.sipPhone.contacts(BriaGraph.accounts.getSipAccount(BriaGraph.accounts.getAccounts().single { it.type == EAccountType.Xmpp })!!).buddies
            .add(SipContactStore.Buddy("xmpp:bob@chat.lanvino.com", "Bob", photo.toByteArray()))
        val buddy = sender(ChatType.XMPP, "xmpp:bob@chat.lanvino.com")
        assertEquals("Bob" to 3, buddy.displayName to buddy.avatar!!.width)
        val xmpp = sender(ChatType.XMPP, "xmpp:amy@chat.lanvino.com")
        // An unknown XMPP address shows without its scheme, and a default avatar is still made.
        assertEquals("amy@chat.lanvino.com", xmpp.displayName)
        assertNotNull(xmpp.avatar)
        // A bare name with neither scheme nor domain gets no avatar and is shown as given.
        assertEquals(AvatarAndDisplayNameForNotifications(null, "amy"), sender(ChatType.XMPP, "amy"))
        assertEquals("5551234@lanvino.com", sender(ChatType.SIP, "sip:5551234@lanvino.com").displayName)
        // SIP addresses keep user@domain, while SMS addresses show only the number.
        assertEquals("5551234", sender(ChatType.SMS_API, "sms:5551234@sms.lanvino.com").displayName)
    }

    @Test
    fun roomMessageNotificationsMarkReadReplyIntoTheRoomAndAreDismissed() {
        val team = "team@conference.lanvino.com"
        switch.receiveRoomInvite(account, "amy@lanvino.com", team)
        BriaGraph.chatApi.chatRoomApi.joinRooms(listOf(LocalRoomInfo("", "", Jid(team), null, false, 0)), account)
        // Runs queued main-looper work so the room join completes before a message arrives.
        shadowOf(Looper.getMainLooper()).idle()
        switch.receiveRoomMessage(team, "amy@lanvino.com", "hi all")
        // Room notifications read "sender: text" and take the room's local part, "team", as their
        // title.
        val first = posted("amy@lanvino.com: hi all")
        assertEquals("team", first.title)
        val open = shadowOf(first.contentIntent).savedIntent
        // The room id comes from the tap intent, as the conversation id did for one-on-one chats.
        val roomId = open.getLongExtra(EXTRA_CHAT_ROOM_ID, -1)
        assertEquals(ImStatusData.INCOMING_UNREAD, last(roomId).status)
        act(first.action(com.lanvino.common.R.string.tMarkRead))
        assertEquals(ImStatusData.INCOMING_READ, last(roomId).status)
        assertEquals(emptyList<Notification>(), messages)

        switch.receiveRoomMessage(team, "amy@lanvino.com", "lunch?")
        act(posted("amy@lanvino.com: lunch?").action(com.lanvino.common.R.string.tReply), "yes")
        // A reply from the room notification is stored in the room as OUTGOING_DELIVERED.
        assertEquals("yes" to ImStatusData.OUTGOING_DELIVERED, last(roomId).let { it.message to it.status })
        assertEquals(emptyList<Notification>(), messages)

        // A group chat replies through its own action; a swipe dismisses its notification.
        val group = (BriaGraph.chatApi.chatRoomApi.createGroupChat(listOf("xmpp:bob@chat.lanvino.com")).blockingFirst() as ChatRoomApiImpl.StartNewGroupChatResult.Success).chatRoom
        // Messages are injected into the group by its raw chat key, and the group's own id is used
        // to read them back.
        switch.receiveRoomMessage(group.chatKey.rawValue, "bob@chat.lanvino.com", "ready?")
        act(posted("bob@chat.lanvino.com: ready?").action(com.lanvino.common.R.string.tReply), "go")
        assertEquals("go" to ImStatusData.OUTGOING_DELIVERED, last(group.id).let { it.message to it.status })
        switch.receiveRoomMessage(group.chatKey.rawValue, "bob@chat.lanvino.com", "ok")
        act(posted("bob@chat.lanvino.com: ok").deleteIntent)
        assertEquals(emptyList<Notification>(), messages)

        assertTappedOpensItRead(open, roomId) { switch.receiveRoomMessage(team, "amy@lanvino.com", "here") }
    }

    @Test
    fun anOfferedFileIsDeclinedFromItsNotificationAndUploadsAndDownloadsCancelled() {
        // The offer object records how the transfer ended, so the Decline action can be checked as
        // Rejected.
        val offer = switch.offerFile(account, "amy@lanvino.com", "a.txt", "A".toByteArray())
        // Gets or creates amy's one-on-one conversation, the target of the upload below.
        val conversation = BriaGraph.imData.getOrCreateConversation(ChatType.SIP, "sip:amy@lanvino.com", BriaGraph.accounts.getPrimaryAccount()!!.identifier)
        act(posted("a.txt").action(com.lanvino.common.R.string.tDecline))
        assertEquals(SipMessageSwitch.TransferState.Rejected, offer.state)

        // The upload and the download wait at the server until their cancel has come.
        FileShareServer().use { server ->
            BriaGraph.getSettings().set(ESetting.FileShareServerUrl, server.url)
            server.gate = CountDownLatch(1)
            val file = File(application.cacheDir, "b.txt").apply { writeText("B") }
            BriaGraph.fileUpload.uploadFiles(Conversation.OneOnOne(conversation), listOf(FileInfo.FilePath(file.path)))
            receiver.onReceive(application, creator.createIntentForBroadcastReceiver(NotificationActionDispatcher.Action.FileUploadCanceled,
                bundleOf(EXTRA_TRANSFER_HANDLE to last(conversation.id).id)))
            // A cancelled upload leaves its message as an outgoing file transfer flagged as
            // failed.
            assertEquals(MessageStatus(MessagePrefix.OUTGOING_FILE_TRANSFER, MessageFlag.OUT_FAILED).intValue, last(conversation.id).status)

            server.files["1/c.txt"] = "C".toByteArray()
            // The download's message id is 7, and the same 7 is passed as the transfer handle to
            // the cancel action.
            val id = ConversationMessageId(ConversationId.OneOnOneId(conversation.id), 7)
            BriaGraph.fileDownloads.start(null, id, "${server.url}/files/1/c.txt", "c.txt")
            val download = BriaGraph.fileDownloads.downloads.getValue(id)
            receiver.onReceive(application, creator.createIntentForBroadcastReceiver(NotificationActionDispatcher.Action.FileDownloadCanceled,
                bundleOf(EXTRA_TRANSFER_HANDLE to 7L)))
            // The download request is released only after its cancel has been delivered.
            server.gate.countDown()
            waitFor { download.done }
            // The cancelled download leaves no file behind.
            assertFalse(download.file.exists())
            // Neither the decline nor the cancels send any text message.
            assertEquals(emptyList<String>(), switch.outbox.map { it.text })
        }
    }
}
