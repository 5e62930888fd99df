/*
 * Robolectric tests of the favorites tab on the contacts screen. Each test seeds favorites through
 * the favorites API and then builds MainActivity. It drives the screen with clicks and long-press
 * menus and checks the visible rows, the placed calls, toasts and dialogs. Row changes arrive on
 * the main looper, so most checks poll with waitFor instead of asserting once.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ListView
import android.widget.SectionIndexer
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.counterpath.sdk.SipContactStore
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.indexer.FastScrollRecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.stubs.contacts.ContactsProviderStandIn
import com.lanvino.stubs.contacts.ContactsProviderStandIn.Contact
import com.lanvino.voip.R
import com.lanvino.voip.click
import com.lanvino.voip.startControllers
import com.lanvino.voip.texts
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class FavoritesTest {
    init {
        // Property initializers and init blocks run in textual order, so this single account
        // exists before startControllers on the next property runs. The presence test depends on
        // its primary account being non-null.
        BriaGraph.getSettings().set(ESetting.Accounts, """[{"UserName":"me","Domain":"lanvino.com"}]""")
    }

    private val application = startControllers()
    /**
     * Bob has one number, Carl has two, and Dan has none. Amy and Ann have addresses that match
     * the buddies added in the first test. The returned object is kept so that test can append
     * more contacts later.
     */
    private val contacts = ContactsProviderStandIn.register(
        Contact(1, "Bob Stone", listOf("200")), Contact(2, "Carl Ray", listOf("300", "301")), Contact(3, "Dan Roe"),
        Contact(4, "Amy Lee", listOf("amy@lanvino.com")), Contact(5, "Ann Fox", listOf("ann@lanvino.com")),
    )
    private val favorites = BriaGraph.getFavoritesApi()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Reads through the controller on every access, so it is valid only after openFavorites has
     * assigned the controller.
     */
    private val activity get() = controller.get()
    private val root get() = activity.window.decorView
    private val list get() = activity.findViewById<FastScrollRecyclerView>(R.id.favorite_tab_recycler)

    init {
        // The contacts permission is granted by default. Only the permission test revokes it, and
        // it does so before opening the tab.
        shadowOf(application).grantPermissions(Manifest.permission.READ_CONTACTS)
    }

    /**
     * Depth-first search that returns this view if it is a ListView, otherwise the first ListView
     * found among its descendants, or null. It is used to find the option list inside a popup
     * window's content.
     */
    private fun View.listView(): ListView? =
        this as? ListView ?: (this as? ViewGroup)?.let { (0 until it.childCount).firstNotNullOfOrNull { i -> it.getChildAt(i).listView() } }

    /**
     * Runs every task already queued on the main looper without advancing the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each id is stored as its decimal string, e.g. 1 becomes "1". It has to match a contact id
     * registered above for the row to get a name.
     */
    private fun favorite(vararg ids: Int) = ids.forEach { favorites.addFavorite(FavoriteDataItem(it.toString(), null)) }

    private fun openFavorites() {
        // setup() carries the activity through create, start and resume. The back press and the
        // two label clicks then bring up Contacts and its Favorites tab.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity.onBackPressedDispatcher.onBackPressed()
        root.click(activity.getString(R.string.tContacts))
        root.click(activity.getString(R.string.tFavorites))
    }

    /**
     * Every child is cast to TextView, so a row with another root view would fail the test here.
     */
    private fun rows(): List<TextView> = (0 until list.childCount).map { list.getChildAt(it) as TextView }

    /**
     * Compares trimmed row texts with texts, in order. A presence row reads like "Amy Lee
     * Available", with two spaces.
     */
    private fun waitForRows(vararg texts: String) = waitFor { rows().map { it.text.toString().trim() } == texts.toList() }

    /**
     * Returns the first row whose text starts with name. It throws if there is none.
     */
    private fun row(name: String) = rows().first { it.text.startsWith(name) }

    /** Long-presses the view and picks [position] of its options menu. */
    private fun option(view: View, position: Int) {
        view.performLongClick()
        // The long press opens a popup. Its option list is taken from the most recent popup
        // window, and the !! fails the test if there is no list.
        val list = shadowOf(application).latestPopupWindow.contentView.listView()!!
        // Passes the adapter's own view for position, so the click listener sees the same position
        // and view that a real tap would produce.
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
        idle()
    }

    private fun calls() = BriaGraph.sipPhone.conversations.map { it.remoteAddress.removePrefix("sip:").substringBefore('@') }

    @Test
    fun aContactAddedFromItsDisplayShowsWithPresenceSortedAndIndexedPastTen() {
        // The contact store of the primary account. Buddies added to it give presence to favorites
        // whose address matches.
        val store = BriaGraph.sipPhone.contacts(BriaGraph.accounts.getSipAccount(BriaGraph.accounts.getPrimaryAccount()!!)!!)
        store.buddies.add(SipContactStore.Buddy("sip:amy@lanvino.com", "Amy").apply { online = true })
        store.buddies.add(SipContactStore.Buddy("sip:ann@lanvino.com", "Ann"))
        favorite(1)
        openFavorites()
        waitForRows("Bob Stone")
        // For each buddy the test opens Friends, then the buddy's screen, long-presses its text
        // and picks option 0, which adds it to favorites. Back returns to the main screen.
        listOf("Amy", "Ann").forEach { name ->
            root.click(activity.getString(R.string.tFriends))
            root.texts().first { it.text.startsWith(name) }.performClick()
            option(activity.findViewById(R.id.text_screen_text), 0)
            activity.onBackPressedDispatcher.onBackPressed()
        }
        root.click(activity.getString(R.string.tFavorites))
        // The rows use the device contact names, not the buddy nicknames, plus the presence text.
        // Amy and Ann sort before Bob.
        waitForRows("Amy Lee  Available", "Ann Fox  Offline", "Bob Stone")
        // Changing presence in the store updates the open list without reopening it.
        store.setPresence("sip:amy@lanvino.com", false)
        waitForRows("Amy Lee  Offline", "Ann Fox  Offline", "Bob Stone")
        // With three rows the fast-scroll indexer stays hidden.
        assertFalse(list.indexerVisible)

        (10..18).forEach { contacts.contacts += Contact(it.toLong(), "Zed $it") }
        // Carl plus nine Zed contacts bring the list to 13 rows, past ten, so the indexer shows.
        // Its sections are the distinct first letters A, B, C and Z.
        favorite(2, *(10..18).toList().toIntArray())
        waitFor { list.indexerVisible }
        assertEquals(listOf("A", "B", "C", "Z"), (list.adapter as SectionIndexer).sections.toList())
    }

    @Test
    fun aFavoriteIsCalledOnItsPreferredOrOnlyNumberElseAsksAndRemembersWhenToldTo() {
        favorite(1, 2, 3)
        openFavorites()
        waitForRows("Bob Stone", "Carl Ray", "Dan Roe")
        // Bob's only number is dialled directly. Dan has none, so a toast appears and no call is
        // placed.
        row("Bob").performClick()
        assertEquals(listOf("200"), calls())
        row("Dan").performClick()
        assertEquals(activity.getString(R.string.tFavoriteNoNumbers), ShadowToast.getTextOfLatestToast())

        // Carl has two numbers, so tapping him opens a chooser dialog. If remember is set, the
        // dialog's CheckBox is ticked before the numbered item is picked.
        fun choose(number: Int, remember: Boolean) {
            row("Carl").performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            if (remember) dialog.window!!.decorView.texts().first { it is CheckBox }.performClick()
            dialog.listView.performItemClick(null, number, 0)
            idle()
        }
        // Index 1 dials "301" without remembering it. Index 0 dials "300" and remembers it. The
        // third tap then dials "300" with no dialog, giving 200, 301, 300, 300.
        choose(1, remember = false)
        choose(0, remember = true)
        row("Carl").performClick()
        // The latest dialog is still the one from the second choose, which is now closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(listOf("200", "301", "300", "300"), calls())
    }

    @Test
    fun aDeletedFavoriteComesBackOnUndoAndClearAllEmptiesTheList() {
        favorite(1, 2)
        openFavorites()
        waitForRows("Bob Stone", "Carl Ray")
        // Option 0 of the row menu deletes the favorite, and the Undo action restores it in its
        // sorted place.
        option(row("Bob"), 0)
        waitForRows("Carl Ray")
        root.click(activity.getString(R.string.tUndo))
        waitForRows("Bob Stone", "Carl Ray")

        // Clearing all shows the no-data view, hides the list and removes the stored entry, so the
        // lookup for id 1 returns null.
        root.click(activity.getString(R.string.tClearAllFavorites))
        waitFor { activity.findViewById<View>(R.id.favorite_tab_no_data).visibility == View.VISIBLE }
        assertEquals(View.GONE, list.visibility)
        assertNull(favorites.getFavoriteItemByCurrentOwner(1))
    }

    @Test
    fun withoutTheContactsPermissionThePermissionViewShowsUntilItIsGranted() {
        // Revoked before the activity is built, so the tab starts without access.
        shadowOf(application).denyPermissions(Manifest.permission.READ_CONTACTS)
        favorite(1)
        openFavorites()
        val permissionView = activity.findViewById<View>(R.id.favorite_tab_missing_permission)
        waitFor { permissionView.visibility == View.VISIBLE }
        assertEquals(View.GONE, list.visibility)
        root.click(activity.getString(R.string.tAllowAccess))
        // Tapping the allow button requests exactly one permission, READ_CONTACTS.
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(application).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Granting alone changes nothing on screen. The pause and resume is what lets the tab show
        // the list in place of the permission view.
        controller.pause().resume()
        waitFor { list.visibility == View.VISIBLE && permissionView.visibility == View.GONE }
        waitForRows("Bob Stone")
    }
}
