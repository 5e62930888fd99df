/*
 * Robolectric tests that drive MainActivity's conversation screen through its views while `switch`
 * (BriaGraph.sipPhone.messages) takes the place of the network. Incoming traffic is injected with
 * receive, receiveComposing and offerFile, and delivery outcomes with report, accept and reject.
 * Each test then checks what the switch's outbox, transfers and composing map hold, and what the
 * message list rows read. Tests first open a conversation through openWithAmy or openFromMessage,
 * which set the lateinit activity that rows, input and menu read from. File and conference tests
 * start a stub server in a `use` block and point a setting at its URL before the activity opens.
 */
package com.lanvino.voip.ui.main.im

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.ContactsContract
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipContactStore
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.stubs.collaboration.ConferenceServer
import com.lanvino.stubs.fileshare.FileShareServer
import com.lanvino.voip.R
import com.lanvino.voip.click
import com.lanvino.voip.idle
import com.lanvino.voip.openMenu
import com.lanvino.voip.pickFriend
import com.lanvino.voip.pickFromMenu
import com.lanvino.voip.rowText
import com.lanvino.voip.startControllers
import com.lanvino.voip.startMainActivity
import com.lanvino.voip.texts
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.waitFor
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ConversationTest {
    /**
     * Init blocks and property initializers run in declaration order, so this runs before
     * startControllers below. The controllers therefore start with two accounts, a SIP one and an
     * Xmpp one; the call-limit test looks up the Xmpp one.
     */
    init {
        BriaGraph.getSettings().set(ESetting.Accounts, """[{"UserName":"me","Domain":"lanvino.com"},{"UserName":"me","Domain":"chat.lanvino.com","AccountType":"Xmpp"}]""")
    }

    /**
     * Returns the application, which gives the tests system services and cacheDir.
     */
    private val application = startControllers()
    /**
     * The primary account's SIP account. Buddies are added under it and messages are received on
     * it; the `!!` fails construction if there is no primary account.
     */
    private val account: SipAccount = BriaGraph.accounts.getSipAccount(BriaGraph.accounts.getPrimaryAccount()!!)!!
    private val switch = BriaGraph.sipPhone.messages
    /**
     * Set by openWithAmy or openFromMessage; rows, input and menu throw until one of them has run.
     */
    private lateinit var activity: MainActivity

    /**
     * Returns the text of every child the list holds after a fresh layout, so a waitFor on it sees
     * new adapter data.
     */
    private val rows: List<String>
        get() {
            // Lets queued main-looper work run first, so posted adapter updates reach the list
            // before it is read.
            idle()
            val list = activity.findViewById<RecyclerView>(R.id.conv_messages)
            // MeasureSpec 0 is UNSPECIFIED. The explicit layout to 1000 x 2000 pixels makes the
            // RecyclerView bind children for its current data, and only rows that fit that height
            // come back.
            list.measure(0, 0)
            list.layout(0, 0, 1000, 2000)
            return (0 until list.childCount).map { list.getChildAt(it).rowText() }
        }

    /**
     * Searches the children from the last layout without idling or laying out, so callers use it
     * after a waitFor on rows. Matching is by prefix, so "one" finds the row "one  Delivered"; the
     * first match wins.
     */
    private fun rowOrNull(text: String): View? {
        val list = activity.findViewById<RecyclerView>(R.id.conv_messages)
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.rowText().startsWith(text) }
    }

    /**
     * Throws a NullPointerException when no row starts with text.
     */
    private fun row(text: String) = rowOrNull(text)!!

    /** The links of the row that starts with [text]. */
    private fun links(text: String) = ((row(text) as TextView).text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).toList() }

    /**
     * Looked up on every read, so it follows whichever activity is current.
     */
    private val input get() = activity.findViewById<EditText>(R.id.conv_input)

    /** Opens the conversation with Amy the way the user does: contacts, new message, Amy. */
    private fun openWithAmy() {
        // Bob is added as well because the forwarding and conference tests pick him from the same
        // contact store.
        BriaGraph.sipPhone.contacts(account).buddies.add(SipContactStore.Buddy("sip:amy@lanvino.com", "Amy"))
        BriaGraph.sipPhone.contacts(account).buddies.add(SipContactStore.Buddy("sip:bob@lanvino.com", "Bob"))
        activity = startMainActivity()
        // Taps the view showing the contacts tab label.
        activity.window.decorView.click(activity.getString(R.string.tContacts))
        openWith("Amy")
    }

    /**
     * Also reopens a conversation after a back press, which the draft and call tests rely on.
     */
    private fun openWith(name: String) {
        activity.window.decorView.click(activity.getString(R.string.tNewMessage))
        pickFriend(name)
        // The title switches to the picked name once the conversation screen is showing.
        waitFor { activity.title == name }
    }

    /** Opens the conversation that a message from [from] starts, by a tap on its notification. */
    private fun openFromMessage(from: String, sms: Boolean = false) {
        val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))
        // The text "hi <sender>" is unique per sender, so the lookup below finds this notification
        // even when an earlier test step posted another.
        switch.receive(account, from, "hi $from", sms)
        fun posted() = notifications.allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "hi $from" }
        waitFor { posted() != null }
        // Replaces activity with a new one started from the intent that the notification's
        // PendingIntent carries, as a tap would.
        activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(posted()!!.contentIntent).savedIntent).setup().get()
        waitFor { rows == listOf("hi $from") }
    }

    /**
     * Remote addresses of the phone's conversations, one per call placed.
     */
    private val calls get() = BriaGraph.sipPhone.conversations.map { it.remoteAddress }

    private fun send(text: String) {
        input.setText(text)
        activity.findViewById<View>(R.id.conv_send).performClick()
    }

    /** Picks [label] from the conversation's menu. */
    private fun menu(label: Int) = pickFromMenu(activity.findViewById(R.id.conv_menu), activity.getString(label))

    /** Sends a new file [name] holding [text] from the conversation's menu. */
    private fun sendFile(name: String, text: String) {
        // Writes the file into the cache dir first, so the path typed into the dialog exists.
        val file = File(application.cacheDir, name).apply { writeText(text) }
        menu(R.string.tSendFile)
        // The send-file dialog is an AlertDialog whose custom view is a single EditText for the
        // path.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText(file.path)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun sendsIsDeliveredReceivesAndShowsTyping() {
        openWithAmy()
        send("hello")
        // An unreported outgoing row reads the text, two spaces, then the status string.
        waitFor { rows == listOf("hello  " + activity.getString(R.string.tSending)) }
        // Sending clears the input.
        assertEquals("", input.text.toString())
        // single() also asserts that exactly one message went out.
        val sent = switch.outbox.single()
        assertEquals("amy@lanvino.com" to "hello", sent.to to sent.text)
        switch.report(sent, true)
        waitFor { rows == listOf("hello  " + activity.getString(R.string.tDelivered)) }

        // The incoming message becomes the last row, below the sent one.
        switch.receive(account, "amy@lanvino.com", "hi there")
        waitFor { rows.lastOrNull() == "hi there" }

        val typing = activity.findViewById<View>(R.id.conv_typing)
        // The peer's composing state shows and hides the typing indicator.
        switch.receiveComposing(account, "amy@lanvino.com", true)
        waitFor { typing.visibility == View.VISIBLE }
        switch.receiveComposing(account, "amy@lanvino.com", false)
        waitFor { typing.visibility == View.GONE }
        // Typing a single character into the input is enough for the screen to tell the switch it
        // is composing, keyed by the account and peer pair.
        input.setText("h")
        assertTrue(switch.composing[account to "amy@lanvino.com"]!!)
    }

    /** Opens the conversation with Amy and sends "one", which fails. */
    private fun sendOneToAmyThatFails() {
        openWithAmy()
        send("one")
        // A failed report turns the status into the delivery-failed string.
        switch.report(switch.outbox.single(), false)
        waitFor { rows == listOf("one  " + activity.getString(R.string.tMessageDeliveryFailed)) }
    }

    @Test
    fun resendsFailedMessagesKeepsTheDraftCopiesAndDeletes() {
        sendOneToAmyThatFails()
        // A tap on a failed row sends it again, and the next report marks it delivered.
        row("one").performClick()
        waitFor { switch.outbox.size == 1 }
        switch.report(switch.outbox.single(), true)
        waitFor { rows == listOf("one  " + activity.getString(R.string.tDelivered)) }

        // A long click selects the row, and Copy below acts on that selection.
        row("one").performLongClick()
        menu(R.string.tCopy)
        val clipboard = application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("one", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // An unsent draft survives leaving the conversation and opening it again through the
        // picker.
        input.setText("draft")
        activity.onBackPressedDispatcher.onBackPressed()
        openWith("Amy")
        assertEquals("draft", input.text.toString())

        send("two")
        waitFor { rows.size == 2 }
        // Only the selected row is deleted, leaving "two".
        row("one").performLongClick()
        menu(R.string.tDeleteSelected)
        waitFor { rows.size == 1 && rows.single().startsWith("two") }
        menu(R.string.tDeleteConversation)
        // Deleting the whole conversation closes the screen, so its list view is gone.
        waitFor { activity.findViewById<View>(R.id.conv_messages) == null }
    }

    /** Amy's message "news" is forwarded to [name], picked in the friend picker. */
    private fun forwardNewsTo(name: String) {
        openWithAmy()
        switch.receive(account, "amy@lanvino.com", "news")
        waitFor { rows == listOf("news") }
        // The long click selects the message; Forward opens the friend picker for it.
        row("news").performLongClick()
        menu(R.string.tForward)
        pickFriend(name)
    }

    @Test
    fun forwardsToABuddyAndAsSms() {
        forwardNewsTo("Bob")
        // The forward goes out as a new message to Bob's address with the same text.
        waitFor { switch.outbox.any { it.to == "bob@lanvino.com" && it.text == "news" } }

        activity.onBackPressedDispatcher.onBackPressed()
        // After returning, the forwarded row still reads with a leading check mark, and Forward as
        // SMS acts on it.
        waitFor { activity.title == "Amy" && rows == listOf("✓ news") }
        menu(R.string.tForwardAsSms)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog holds exactly one EditText, which takes the phone number.
        dialog.window!!.decorView.texts().filterIsInstance<EditText>().single().setText("5551234")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Only the recipient's prefix is compared, so anything the screen appends after the number
        // still matches.
        waitFor { switch.outbox.any { it.sms && it.to.startsWith("5551234") && it.text == "news" } }
    }

    @Test
    fun forwardsToAGenbandFriendWhoIsNoBuddy() {
        // A saved friend who is not among the buddies; the picker lists the friend under first and
        // last name joined with a space.
        BriaGraph.sipPhone.contacts(account).saveFriend(SipContactStore.Entry("quin@tilia.example", "Quin", "Lark"))
        forwardNewsTo("Quin Lark")
        waitFor { switch.outbox.any { it.to == "quin@tilia.example" && it.text == "news" } }
    }

    @Test
    fun withTheSettingALinkOpensTheBrowserAndASipAddressIsCalled() {
        // With this setting on, web and SIP addresses in messages become clickable spans.
        BriaGraph.getSettings().set(ESetting.ImHyperlinkPreview, true)
        openWithAmy()
        switch.receive(account, "amy@lanvino.com", "Slides: https://docs.tilia.example/s/42")
        switch.receive(account, "amy@lanvino.com", "Ask sip:5550100@lanvino.com")
        waitFor { rows.size == 2 }
        // The web link starts an activity whose data is the URL.
        links("Slides").single().onClick(row("Slides"))
        assertEquals("https://docs.tilia.example/s/42", shadowOf(activity).nextStartedActivity.dataString)
        links("Ask").single().onClick(row("Ask"))
        // A SIP link opens a choice dialog; item 1 places a call to the address.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals(listOf("sip:5550100@lanvino.com"), calls)

        // After the setting is turned off, neither the new row nor the older "Slides" row carries
        // links, so every row renders its spans against the current setting.
        BriaGraph.getSettings().set(ESetting.ImHyperlinkPreview, false)
        switch.receive(account, "amy@lanvino.com", "More: https://docs.tilia.example/s/43")
        waitFor { rows.size == 3 }
        assertTrue(links("Slides").isEmpty() && links("More").isEmpty())
    }

    @Test
    fun sendsAFileThroughUploadAndDownloadsAShared() {
        FileShareServer().use { server ->
            BriaGraph.getSettings().set(ESetting.FileShareServerUrl, server.url)
            openWithAmy()
            // With an upload server set, the file is uploaded and the message text is the URL the
            // server gives back.
            sendFile("notes.txt", "the notes")
            waitFor { switch.outbox.isNotEmpty() }
            val url = switch.outbox.single().text
            // The server holds exactly one stored file, with the written content.
            assertEquals("the notes", String(server.files.values.single()))
            waitFor { rows == listOf("notes.txt  " + activity.getString(R.string.tSending)) }

            // Receiving that URL as a message shows it as a file row named after the file.
            switch.receive(account, "amy@lanvino.com", url)
            waitFor { rows.lastOrNull() == "notes.txt" }
            // A tap downloads it into the app's external Downloads directory.
            row("notes.txt").performClick()
            val downloaded = File(application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "notes.txt")
            waitFor { downloaded.exists() && downloaded.readText() == "the notes" }
        }
    }

    @Test
    fun cancelsAndRetriesAnUploadAndCancelsADownload() {
        FileShareServer().use { server ->
            BriaGraph.getSettings().set(ESetting.FileShareServerUrl, server.url)
            openWithAmy()
            // A fresh latch with count 1; the server holds its reply until the latch is counted
            // down, so the upload is still pending when it is cancelled.
            server.gate = CountDownLatch(1)
            sendFile("x.txt", "X")
            waitFor { rows == listOf("x.txt  " + activity.getString(R.string.tSending)) }
            // Cancelling the pending upload marks the row delivery-failed.
            row("x.txt").findViewById<View>(R.id.im_item_cancel_button).performClick()
            waitFor { rows == listOf("x.txt  " + activity.getString(R.string.tMessageDeliveryFailed)) }
            server.gate.countDown()
            // After the latch is released, a tap retries the upload.
            row("x.txt").performClick()
            waitFor { switch.outbox.isNotEmpty() }
            // Exactly one message went out, so the cancelled upload sent none.
            assertEquals(1, switch.outbox.size)

            // Stores a file under key "9/y.txt", which the URL below addresses as /files/9/y.txt.
            server.files["9/y.txt"] = "Y".toByteArray()
            switch.receive(account, "amy@lanvino.com", "${server.url}/files/9/y.txt")
            waitFor { rows.lastOrNull() == "y.txt" }
            // A new latch holds the download open so it can be cancelled mid-way.
            server.gate = CountDownLatch(1)
            row("y.txt").performClick()
            // single throws unless exactly one download has that file name.
            val download = BriaGraph.fileDownloads.downloads.values.single { it.file.name == "y.txt" }
            // The cancel button shows only while the download is running.
            waitFor { rowOrNull("y.txt")?.findViewById<View>(R.id.im_item_cancel_button)?.visibility == View.VISIBLE }
            row("y.txt").findViewById<View>(R.id.im_item_cancel_button).performClick()
            server.gate.countDown()
            waitFor { download.done }
            // A cancelled download finishes without leaving its file behind.
            assertFalse(download.file.exists())
        }
    }

    @Test
    fun sendsAPhotoFromTheCamera() {
        FileShareServer().use { server ->
            BriaGraph.getSettings().set(ESetting.FileShareServerUrl, server.url)
            // This feature flag puts Take Photo into the menu.
            BriaGraph.getSettings().set(ESetting.FeatureSnapAndSend, true)
            openWithAmy()
            menu(R.string.tTakePhoto)
            val camera = shadowOf(activity).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
            // The file name the screen chose is the last path segment of the output URI it handed
            // to the camera.
            val photo = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!
            // Writes "photo" into the cache file of that name, then returns RESULT_OK so the
            // screen uploads it.
            File(application.cacheDir, photo).writeText("photo")
            shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
            waitFor { switch.outbox.isNotEmpty() }
            assertEquals("photo", String(server.files.values.single()))
        }
    }

    @Test
    fun asksForStoragePermissionBeforeADownloadBelowAndroid10() {
        FileShareServer().use { server ->
            BriaGraph.getSettings().set(ESetting.FileShareServerUrl, server.url)
            openWithAmy()
            server.files["1/z.txt"] = "Z".toByteArray()
            switch.receive(account, "amy@lanvino.com", "${server.url}/files/1/z.txt")
            waitFor { rows.lastOrNull() == "z.txt" }
            // Setting SDK_INT to P by reflection sends the download through the pre-Android-10
            // path; the finally block sets it to VANILLA_ICE_CREAM even when an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
            try {
                row("z.txt").performClick()
                // The tap asks for permission instead of starting a download.
                assertTrue(BriaGraph.fileDownloads.downloads.values.none { it.file.name == "z.txt" })
                assertEquals(1001, shadowOf(activity).lastRequestedPermission.requestCode)
                shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                // The permission result is delivered by hand with the same request code the screen
                // used.
                activity.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
                waitFor { BriaGraph.fileDownloads.downloads.values.singleOrNull { it.file.name == "z.txt" }?.done == true }
            } finally {
                ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
            }
        }
    }

    @Test
    fun acceptsAnOfferedFileAndRetriesARejectedTransfer() {
        openWithAmy()
        // Encodes a 4 x 4 bitmap as PNG bytes to offer as a picture.
        val picture = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        switch.offerFile(account, "amy@lanvino.com", "b.png", picture.toByteArray())
        // An offered file waits in a row with the file-offered status until accepted.
        waitFor { rows == listOf("b.png  " + activity.getString(R.string.tFileOffered)) }
        row("b.png").findViewById<View>(R.id.im_item_accept_button).performClick()
        waitFor { rows.lastOrNull() == "b.png" }
        // An accepted picture shows in the row's image container.
        assertEquals(View.VISIBLE, row("b.png").findViewById<View>(R.id.im_item_final_image_container).visibility)

        // No upload server: the picture goes as a transfer, which Amy rejects; a tap sends it again.
        sendFile("c.png", "C")
        // With no upload server set, the file goes as a transfer instead of an outbox message.
        waitFor { switch.transfers.isNotEmpty() }
        switch.reject(switch.transfers.single())
        waitFor { rows.lastOrNull() == "c.png  " + activity.getString(R.string.tMessageDeliveryFailed) }
        // A tap on the failed row offers the transfer again, and accepting it marks the row
        // delivered.
        row("c.png").performClick()
        waitFor { switch.transfers.isNotEmpty() }
        switch.accept(switch.transfers.single())
        waitFor { rows.lastOrNull() == "c.png  " + activity.getString(R.string.tDelivered) }
    }

    @Test
    fun callsABuddyChoosesAnXmppBuddysNumberAndStopsAtTheCallLimit() {
        // The Xmpp account from the init block; single throws unless exactly one Xmpp account
        // exists.
        val xmpp = BriaGraph.accounts.getSipAccount(BriaGraph.accounts.getAccounts().single { it.type == EAccountType.Xmpp })!!
        BriaGraph.sipPhone.contacts(xmpp).buddies.add(SipContactStore.Buddy("xmpp:cat@chat.lanvino.com", "Cat", phones = listOf("5551111", "5552222")))
        openWithAmy()
        // A SIP buddy is called directly at its address, with no chooser.
        menu(R.string.tCall)
        assertEquals(listOf("sip:amy@lanvino.com"), calls)
        activity.onBackPressedDispatcher.onBackPressed()
        openWith("Cat")
        // A buddy with several numbers gets a chooser; item 1 is the second number, dialled as a
        // SIP address on the SIP account's domain.
        menu(R.string.tCall)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals(listOf("sip:amy@lanvino.com", "sip:5552222@lanvino.com"), calls)
        // With two calls up, a third Call shows the max-calls toast and places nothing.
        menu(R.string.tCall)
        assertEquals(activity.getString(R.string.tMaxCallsReached), ShadowToast.getTextOfLatestToast())
        assertEquals(2, calls.size)
    }

    @Test
    fun viewsTheBuddysContact() {
        openWithAmy()
        menu(R.string.tViewContact)
        waitFor { activity.title == activity.getString(R.string.tContact) }
        // The contact screen shows name and address in one text view, on two lines.
        assertTrue(activity.window.decorView.texts().any { it.text.toString() == "Amy\namy@lanvino.com" })
    }

    @Test
    fun savesAnUnknownSipPeerAsFriendAndAnSmsNumberAsContact() {
        // A message from an unknown SIP peer, opened from its notification.
        openFromMessage("carol@lanvino.com")
        // Save Buddy opens the friend editor with the peer's address in the softphone field.
        menu(R.string.tSaveBuddy)
        val softphone = activity.findViewById<EditText>(R.id.friend_edit_softphone)
        assertEquals("carol@lanvino.com", softphone.text.toString())
        activity.findViewById<View>(R.id.friend_edit_save).performClick()
        // Saving stores the address under key -999 of the new friend's numbers.
        assertEquals("carol@lanvino.com", BriaGraph.sipPhone.contacts(account).friends.single().numbers[-999])

        openFromMessage("5551234", sms = true)
        // For an SMS number, Save Contact hands off to the system contact-insert screen instead.
        menu(R.string.tSaveContact)
        val insert = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, insert.action)
        assertEquals("5551234", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE))
        // The default 0 makes a missing type extra fail the assertion.
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, insert.getIntExtra(ContactsContract.Intents.Insert.PHONE_TYPE, 0))
    }

    @Test
    fun startsAConferenceBySendingItsLinkAndCallingTheBridge() = ConferenceServer().use { server ->
        BriaGraph.getSettings().set(ESetting.CollaborationServerUrl, server.url)
        // The host link is what Start Conference sends to the peer.
        BriaGraph.getSettings().set(ESetting.CollabHostConferenceLink, "https://meet.lanvino.com/me")
        openWithAmy()
        menu(R.string.tStartConference)
        assertEquals("https://meet.lanvino.com/me", switch.outbox.single().text)
        // The stub server's conference bridge is then called as a SIP address.
        waitFor { calls == listOf("sip:conf-1@lanvino.com") }

        activity.onBackPressedDispatcher.onBackPressed()
        openWith("Bob")
        menu(R.string.tInviteToConference)
        // Inviting Bob sends him the same host link.
        waitFor { switch.outbox.any { it.to == "bob@lanvino.com" && it.text == "https://meet.lanvino.com/me" } }
    }

    @Test
    fun offersNoInviteOnAnotherOwnersConference() = ConferenceServer().use { server ->
        BriaGraph.getSettings().set(ESetting.CollaborationServerUrl, server.url)
        BriaGraph.getSettings().set(ESetting.CollabHostConferenceLink, "https://meet.lanvino.com/me")
        // A conference owned by another user, with its own bridge.
        server.conferences["rafa@tilia.example"] = JSONObject().put("id", "7").put("owner", "rafa@tilia.example").put("bridge", "conf-7")
        // Replacing "http" with "collab" turns the server URL into a collab-scheme link, and the
        // ACTION_VIEW intent joins conference 7 by calling its bridge.
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(server.url.replace("http", "collab") + "/conferences/7"))).setup()
        waitFor { calls == listOf("sip:conf-7@lanvino.com") }
        openWithAmy()
        val list = openMenu(activity.findViewById(R.id.conv_menu))!!
        val items = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // While another owner's conference is up, the menu still offers Start Conference but not
        // Invite.
        assertTrue(activity.getString(R.string.tStartConference) in items && activity.getString(R.string.tInviteToConference) !in items)
    }

    @Test
    fun resendsAllFailedMessages() {
        sendOneToAmyThatFails()
        // Resend All sends the failed "one" again.
        menu(R.string.tResendAll)
        waitFor { switch.outbox.singleOrNull()?.text == "one" }
    }

    @Test
    fun showsThePresenceIconTheSmsCounterAndNoParticipantsForOneNumber() {
        openFromMessage("5551234", sms = true)
        val presence = activity.findViewById<ImageView>(R.id.conv_presence).drawable
        // An SMS conversation's presence icon is built from the SMS drawable.
        assertEquals(R.drawable.new_ic_sms, shadowOf(presence).createdFromResId)
        val counter = activity.findViewById<TextView>(R.id.conv_sms_counter)
        waitFor { counter.visibility == View.VISIBLE }
        input.setText("hello")
        // The counter reads 5 for the five-character "hello".
        assertEquals("5", counter.text.toString())
        // A conversation with one number shows no participants bar.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.conv_participants).visibility)
    }

    @Test
    fun anAccountWithImOffShowsWhyAndCannotSend() {
        openWithAmy()
        val primary = BriaGraph.accounts.getPrimaryAccount()!!
        // Writes IsIMPresence as the string "true" or "false" into a transaction on the primary
        // account's data, then applies it with updateAccount.
        fun imPresence(on: Boolean) = BriaGraph.accounts.updateAccount(primary, primary.getData().transaction.apply { set(EAccountSetting.IsIMPresence, on.toString()) })
        imPresence(false)
        val sendButton = activity.findViewById<View>(R.id.conv_send)
        // With IM off, the input hint explains why and the send button is disabled.
        waitFor { input.hint == activity.getString(R.string.tIMAndPresenceDisabledForThisAccount) && !sendButton.isEnabled }
        imPresence(true)
        waitFor { input.hint == null && sendButton.isEnabled }
    }

    @Test
    fun switchingImPresenceOffClosesTheOpenChat() {
        openWithAmy()
        // Turning off the global ImPresence setting closes the open conversation.
        BriaGraph.getSettings().set(ESetting.ImPresence, false)
        waitFor { activity.findViewById<View>(R.id.conv_messages) == null }
    }
}
