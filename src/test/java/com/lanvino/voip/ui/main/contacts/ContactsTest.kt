/*
 * Drives MainActivity's contacts screens against the SDK's SipContactStore. Friends, buddies,
 * requests and directory entries are seeded in the store, and the rows are then read from the
 * RecyclerViews. Two accounts are stored before the controllers start: a SIP account first and an
 * XMPP account second. Helpers find Buttons by label, read each row as a TextView and drive the
 * long-press options menu. The tests cover the friends tab, deleting an XMPP buddy, caller naming,
 * directory search and the friend picker.
 */
package com.lanvino.voip.ui.main.contacts

import android.app.AlertDialog
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.counterpath.sdk.SipContactStore
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.voip.R
import com.lanvino.voip.assertCallAndMessageNamed
import com.lanvino.voip.startControllers
import com.lanvino.voip.waitFor
import com.lanvino.voip.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import com.lanvino.voip.startMainActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ContactsTest {
    /**
     * This block runs before the property initializers below, so both accounts exist when
     * startControllers() builds the controllers; the XMPP account's second place is what
     * getAccounts()[1] relies on.
     */
    init {
        BriaGraph.getSettings().set(ESetting.Accounts, """[{"UserName":"me","Domain":"lanvino.com"},{"UserName":"me","Domain":"chat.lanvino.com","AccountType":"Xmpp"}]""")
    }

    private val application = startControllers()
    private val store: SipContactStore =
        BriaGraph.sipPhone.contacts(BriaGraph.accounts.getSipAccount(BriaGraph.accounts.getPrimaryAccount()!!)!!)
    private lateinit var activity: MainActivity

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Walks the view tree depth first and returns every view of the given type in order; a
     * ViewGroup that matches is returned without its children.
     */
    private fun <T : View> views(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view)!!)
        view is ViewGroup -> (0 until view.childCount).flatMap { views(view.getChildAt(it), type) }
        else -> emptyList()
    }

    private fun click(label: Int, root: View = activity.window.decorView) =
        views(root, Button::class.java).first { it.text == activity.getString(label) }.performClick()

    /**
     * Idles first so that pending adapter updates are laid out; each child is cast to TextView, so
     * a row of another kind throws.
     */
    private fun rows(recycler: RecyclerView): List<TextView> {
        idle()
        return (0 until recycler.childCount).map { recycler.getChildAt(it) as TextView }
    }

    /**
     * A row may add its state after two spaces, as rowText builds it, so only the part before them
     * is taken as the name.
     */
    private fun names(recycler: RecyclerView) = rows(recycler).map { it.text.toString().substringBefore("  ") }

    private fun row(recycler: RecyclerView, name: String) = rows(recycler).first { it.text.startsWith(name) }

    /** Long-presses the row and picks [position] of its options menu. */
    private fun option(recycler: RecyclerView, name: String, position: Int) {
        row(recycler, name).performLongClick()
        val list = views(shadowOf(application).latestPopupWindow.contentView, ListView::class.java).first()
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
        idle()
    }

    private fun friend(id: String, first: String, last: String) = SipContactStore.Entry(id, first, last)

    private fun openContacts() {
        activity = startMainActivity()
        click(R.string.tContacts)
        idle()
    }

    private val search get() = activity.findViewById<EditText>(R.id.contact_root_search)
    private val text get() = activity.findViewById<TextView>(R.id.text_screen_text).text.toString()

    @Test
    fun friendsTabListsSearchesFiltersAndChangesFriends() {
        store.saveFriend(friend("zoe@lanvino.com", "Zoe", "Adams"))
        store.saveFriend(friend("emile@lanvino.com", "Émile", "Brown"))
        store.buddies.add(SipContactStore.Buddy("sip:bob@lanvino.com", "Bob"))
        store.setPresence("zoe@lanvino.com", true)
        store.receiveFriendRequest("carl@lanvino.com")
        store.receiveFriendRequest("dana@lanvino.com")
        openContacts()
        val list = activity.findViewById<RecyclerView>(R.id.friend_tab_screen_layout_recycler)
        val requests = activity.findViewById<RecyclerView>(R.id.friend_request_recycler)
        // Buddies and friends appear in one list sorted by name, with Émile placed between Bob and
        // Zoe.
        assertEquals(listOf("Bob", "Émile Brown", "Zoe Adams"), names(list))

        search.setText("ad")
        assertEquals(listOf("Zoe Adams"), names(list))
        search.setText("")
        activity.findViewById<View>(R.id.contact_root_online_only).performClick()
        // Online only keeps Zoe, the one entry given presence; the second click turns the filter
        // off again.
        assertEquals(listOf("Zoe Adams"), names(list))
        activity.findViewById<View>(R.id.contact_root_online_only).performClick()

        row(requests, "carl").performClick()
        click(R.string.tAccept, ShadowDialog.getLatestDialog().window!!.decorView)
        // The accepted request becomes a friend, listed by its address.
        assertEquals(listOf("Bob", "carl@lanvino.com", "Émile Brown", "Zoe Adams"), names(list))
        store.receiveFriendRequest("eve@lanvino.com")
        click(R.string.tDeclineAll)
        // Decline all also drops eve's request, which was received after the list was opened.
        assertEquals(listOf<String>(), store.friendRequests)

        activity.findViewById<View>(R.id.friend_list_add_button).performClick()
        activity.findViewById<EditText>(R.id.friend_edit_first_name).setText("Al")
        activity.findViewById<EditText>(R.id.friend_edit_softphone).setText("al@lanvino.com")
        click(R.string.tSave)
        // Option 1 of a row opens the friend editor, as the last-name change below shows.
        option(list, "Émile", 1)
        activity.findViewById<EditText>(R.id.friend_edit_last_name).setText("Blanc")
        click(R.string.tSave)
        // Option 2 asks for confirmation and deletes the entry once the positive button is
        // pressed.
        option(list, "Bob", 2)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(listOf("Al", "carl@lanvino.com", "Émile Blanc", "Zoe Adams"), names(list))
        // The address typed in the softphone field is what the saved friend's numbers holds at
        // -999.
        assertEquals("al@lanvino.com", store.friends.first { it.firstName == "Al" }.numbers[-999])

        row(list, "Zoe").performClick()
        assertEquals("Zoe Adams", text)
        activity.onBackPressedDispatcher.onBackPressed()
        // Option 3 leads to a view titled with Zoe's full name; that title appears later, so
        // waitFor polls for it.
        option(list, "Zoe", 3)
        waitFor { activity.title == "Zoe Adams" }
    }

    @Test
    fun anXmppBuddyIsDeletedFromTheXmppAccount() {
        // getAccounts()[1] is the XMPP account, second in the Accounts JSON set in init.
        val xmpp = BriaGraph.sipPhone.contacts(BriaGraph.accounts.getSipAccount(BriaGraph.accounts.getAccounts()[1])!!)
        xmpp.buddies += listOf(SipContactStore.Buddy("xmpp:sven@chat.lanvino.com", "Sven"), SipContactStore.Buddy("xmpp:tina@chat.lanvino.com", "Tina"))
        openContacts()
        val list = activity.findViewById<RecyclerView>(R.id.friend_tab_screen_layout_recycler)
        option(list, "Sven", 2)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(listOf("Tina"), names(list))
        assertEquals(listOf("xmpp:tina@chat.lanvino.com"), xmpp.buddies.map { it.address })
    }

    @Test
    fun aCallAndAMessageFromAFriendsNumberShowTheirName() {
        // The number is stored under index 2, and assertCallAndMessageNamed expects the call, the
        // message and the conversation to show the friend's full name for it.
        store.saveFriend(friend("rosa@lanvino.com", "Rosa", "Delgado").apply { numbers[2] = "5550123" })
        assertCallAndMessageNamed("5550123", "Rosa Delgado")
    }

    @Test
    fun directoryTabSearchesTheServerAndOpensAResult() {
        store.directory.add(friend("dora@lanvino.com", "Dora", "Diaz").apply { numbers[2] = "5550100" })
        openContacts()
        click(R.string.tDirectory)
        val list = activity.findViewById<RecyclerView>(R.id.friend_directory_layout_recycler)
        val progress = activity.findViewById<View>(R.id.friend_directory_screen_progress)
        val description = activity.findViewById<TextView>(R.id.friend_directory_screen_desc)

        search.setText("zz")
        // The progress indicator shows while the search is pending and hides once the main looper
        // runs the result.
        assertEquals(View.VISIBLE, progress.visibility)
        idle()
        assertEquals(View.GONE, progress.visibility)
        assertEquals(activity.getString(R.string.tNoResults), description.text)

        search.setText("di")
        // Directory rows show the full name only, with no state after it.
        assertEquals(listOf("Dora Diaz"), rows(list).map { it.text.toString() })
        rows(list)[0].performClick()
        assertEquals("Dora Diaz\n5550100", text)
    }

    @Test
    fun pickerFiltersByTextAndAvailabilityAndReturnsThePickedBuddy() {
        store.buddies.add(SipContactStore.Buddy("sip:bob@lanvino.com", "Bob"))
        store.buddies.add(SipContactStore.Buddy("sip:amy@lanvino.com", "Amy").apply { online = true })
        store.saveFriend(friend("zoe@lanvino.com", "Zoe", "Adams"))
        openContacts()
        click(R.string.tNewMessage)
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<RecyclerView>(R.id.friend_picker_screen_recycler)
        fun shown(): List<String> {
            // Waits on an empty ThreadExecutors task and then idles the main looper, twice, so
            // filtering passed between the worker and the main thread settles before the rows are
            // read.
            repeat(2) {
                ThreadExecutors.scheduleWork {}.get()
                idle()
            }
            return names(list)
        }
        assertEquals(listOf("Amy", "Bob", "Zoe Adams"), shown())
        dialog.findViewById<EditText>(R.id.friend_picker_screen_search_text).setText("b")
        assertEquals(listOf("Bob"), shown())
        dialog.findViewById<EditText>(R.id.friend_picker_screen_search_text).setText("")
        // Spinner entry 1 keeps only available entries, which leaves Amy, the one buddy marked
        // online.
        dialog.findViewById<Spinner>(R.id.friend_picker_screen_spinner).setSelection(1, false)
        idle()
        assertEquals(listOf("Amy"), shown())

        row(list, "Amy").performClick()
        assertFalse(dialog.isShowing)
        // Picking a row closes the dialog and opens the chosen buddy, whose name becomes the
        // title.
        waitFor { activity.title == "Amy" }
    }
}
