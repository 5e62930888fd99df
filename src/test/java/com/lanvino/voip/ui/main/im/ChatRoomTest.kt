/*
 * Robolectric tests of XMPP chat rooms reached from the conversation with Amy. Room invites,
 * joins, leaves and messages are injected through sipPhone.messages. The checks read the top
 * conversation screen: its message rows, its To: line and its menu. Because conversation screens
 * stack, top() takes the last view with the wanted id.
 */
package com.lanvino.voip.ui.main.im

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipContactStore
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.R
import com.lanvino.voip.startControllers
import com.lanvino.voip.startMainActivity
import com.lanvino.voip.idle
import com.lanvino.voip.pickFromMenu
import com.lanvino.voip.rowText
import com.lanvino.voip.click
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.annotation.Config
import com.lanvino.voip.pickFriend

/** Rooms from the conversation with Amy over the XMPP account. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ChatRoomTest {
    init {
        // Written in init before the property initializers run, so startControllers below sees an
        // XMPP account.
        BriaGraph.getSettings().set(ESetting.Accounts, """[{"UserName":"me","Domain":"lanvino.com","AccountType":"Xmpp"}]""")
    }

    private val application = startControllers()
    /**
     * The primary account, used as the target of the added buddies and of the received messages
     * and invites.
     */
    private val account: SipAccount = BriaGraph.accounts.getSipAccount(BriaGraph.accounts.getPrimaryAccount()!!)!!
    private val switch = BriaGraph.sipPhone.messages
    private lateinit var activity: MainActivity

    /** The view [id] of the conversation screen on top. */
    private fun top(id: Int): View {
        // Collects every view with id in depth-first order, parents before children. last() takes
        // the final one as the topmost screen's view, and it throws if there is none.
        fun View.all(): List<View> = (if (this.id == id) listOf(this) else emptyList()) +
            (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } }.orEmpty()
        return activity.window.decorView.all().last()
    }

    private val list get() = top(R.id.conv_messages) as RecyclerView

    private val rows: List<String>
        get() {
            idle()
            // An explicit measure and layout at 1000 by 2000 make the recycler bind its rows
            // before they are read.
            list.measure(0, 0)
            list.layout(0, 0, 1000, 2000)
            return (0 until list.childCount).map { list.getChildAt(it).rowText() }
        }

    /** The names that the conversation's To: line lists. */
    private val participants get() = (top(R.id.conv_participants) as TextView).text.split(" ").filter { it.isNotBlank() }.drop(1)

    private fun menu(label: Int) = pickFromMenu(top(R.id.conv_menu), activity.getString(label))

    private fun openWithAmy() {
        // Amy and Bob are buddies, so they show by name and can be picked as friends.
        BriaGraph.sipPhone.contacts(account).buddies.add(SipContactStore.Buddy("xmpp:amy@lanvino.com", "Amy"))
        BriaGraph.sipPhone.contacts(account).buddies.add(SipContactStore.Buddy("xmpp:bob@lanvino.com", "Bob"))
        activity = startMainActivity()
        activity.window.decorView.click(activity.getString(R.string.tContacts))
        activity.window.decorView.click(activity.getString(R.string.tNewMessage))
        pickFriend("Amy")
        waitFor { activity.title == "Amy" }
    }

    /** Amy invites the user to her room team, which [owners] own besides her, and the user joins it from the conversation with her. */
    private fun joinTeam(vararg owners: String) {
        openWithAmy()
        switch.receiveRoomInvite(account, "amy@lanvino.com", "team@conference.lanvino.com")
        switch.rooms.getValue("team@conference.lanvino.com").owners.addAll(owners)
        // The invite row shows the invite text with the room name "team", two spaces and the room
        // address. Its join button is on the last row.
        waitFor { rows.lastOrNull() == activity.getString(R.string.tRoomInvite, "team") + "  team@conference.lanvino.com" }
        list.getChildAt(list.childCount - 1).findViewById<View>(R.id.im_item_join_button).performClick()
        waitFor { rows.firstOrNull() == activity.getString(R.string.tYouHaveEnteredTheRoom) }
    }

    @Test
    fun joinsARoomFromAnInviteShowsItsEventsAndLeaves() {
        joinTeam()
        // After joining, the To: line lists only Amy, and the private-room view is visible.
        waitFor { participants == listOf("Amy") && top(R.id.conv_private_room).visibility == View.VISIBLE }

        switch.remoteJoin("team@conference.lanvino.com", "bob@lanvino.com")
        switch.receiveRoomMessage("team@conference.lanvino.com", "amy@lanvino.com", "welcome")
        // Bob's join and Amy's message add a notice row and "Amy: welcome". Bob appears in the To:
        // line and goes again when he leaves.
        waitFor { rows.takeLast(2) == listOf(activity.getString(R.string.tParticipantJoined, "Bob"), "Amy: welcome") }
        waitFor { participants == listOf("Amy", "Bob") }
        switch.remoteLeave("team@conference.lanvino.com", "bob@lanvino.com")
        waitFor { participants == listOf("Amy") }

        // Leaving from the menu removes the user from the room's members.
        menu(R.string.tLeaveRoom)
        waitFor { "me@lanvino.com" !in switch.rooms.getValue("team@conference.lanvino.com").members }
    }

    @Test
    fun namesARoomMessagesSenderOrAnUnknownOneByNickname() {
        // Rafa is a buddy, so his messages carry his name. The unknown sender shows as the local
        // part of the address, "zed".
        BriaGraph.sipPhone.contacts(account).buddies.add(SipContactStore.Buddy("xmpp:rafa@tilia.example", "Rafa Lind"))
        joinTeam()
        switch.receiveRoomMessage("team@conference.lanvino.com", "rafa@tilia.example", "Welcome, agenda is pinned")
        switch.receiveRoomMessage("team@conference.lanvino.com", "zed@tilia.example", "hi")
        waitFor { rows.takeLast(2) == listOf("Rafa Lind: Welcome, agenda is pinned", "zed: hi") }
    }

    @Test
    fun anOwnerDeletesTheRoom() {
        // Making the user an owner gives the menu a delete option, and deleting removes the user
        // from the members.
        joinTeam("me@lanvino.com")
        menu(R.string.tDeleteRoom)
        waitFor { "me@lanvino.com" !in switch.rooms.getValue("team@conference.lanvino.com").members }
    }

    @Test
    fun createsAGroupChatByAddingAParticipantAndListsThoseWhoJoin() {
        openWithAmy()
        // Adding Bob to the chat with Amy creates a room. The user is its only member, and invites
        // go to both Amy and Bob.
        menu(R.string.tAddParticipants)
        pickFriend("Bob")
        waitFor { activity.title == activity.getString(R.string.tGroupChat) }
        val room = switch.rooms.values.single()
        assertEquals(setOf("me@lanvino.com"), room.members)
        assertTrue(switch.invites.toSet() == setOf(room.jid to "bob@lanvino.com", room.jid to "amy@lanvino.com"))
        // The view is set visible by hand so the test can see it hidden again once both have
        // joined.
        top(R.id.conv_private_room).visibility = View.VISIBLE
        switch.remoteJoin(room.jid, "amy@lanvino.com")
        switch.remoteJoin(room.jid, "bob@lanvino.com")
        waitFor { participants == listOf("Amy", "Bob") && top(R.id.conv_private_room).visibility == View.GONE }
    }

    @Test
    fun chatsWithTheXmppBuddyWhoseAddressAMessageNames() {
        BriaGraph.getSettings().set(ESetting.ImHyperlinkPreview, true)
        BriaGraph.sipPhone.contacts(account).buddies.add(SipContactStore.Buddy("xmpp:rafa@tilia.example", "Rafa Lind"))
        openWithAmy()
        switch.receive(account, "amy@lanvino.com", "Call me on 555-0199 or write rafa@tilia.example")
        waitFor { rows.size == 1 }
        val row = list.getChildAt(0) as TextView
        val text = row.text as Spanned
        // Clicks the link span that starts at the address rather than the one on the phone number.
        // The first alert item then opens the chat with that buddy.
        text.getSpans(0, text.length, ClickableSpan::class.java).single { text.getSpanStart(it) == text.indexOf("rafa@") }.onClick(row)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitFor { activity.title == "Rafa Lind" }
        // The preview setting is turned off again at the end of the test.
        BriaGraph.getSettings().set(ESetting.ImHyperlinkPreview, false)
    }
}
