/*
 * Shows the user's friend list above a strip of pending friend requests, and passes taps, long
 * presses and button clicks to FriendTabPresenter, which owns the data. The presenter answers
 * through onPresenterEvent; each event makes the screen reload the matching adapter and recompute
 * which containers, the alphabet indexer, the add button and the empty-list text are shown. Search
 * state arrives as bundle messages from the contact root screen and is kept in isSearchViewOpen,
 * which hides the request strip, the add button and the indexer. The screen subscribes to the
 * presenter in onStart and unsubscribes in onStop. The adapters are created in onCreate.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.colorFastRecycler
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.common.util.Log
import com.lanvino.common.util.genband.FriendUtils
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.R
import com.lanvino.voip.databinding.FriendTabScreenLayoutBinding
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen
import com.lanvino.voip.ui.main.contacts.genband.FriendEditPresenter
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.shared.pickers.FriendListItem

import java.util.ArrayList

/**
 * Also takes part in the online/availability filter shared across contact tabs, storing the chosen
 * BuddyAvailability in the presenter rather than here.
 */
class FriendTabScreen :
    AbstractScreen<FriendTabPresenter, FriendTabScreenLayoutBinding>(),
    ICareAboutOnlineFilter {

    /**
     * Read from BriaGraph on every access, so nothing is cached in the screen.
     */
    private val branding: Branding get() = BriaGraph.getBranding()
    /**
     * These getters go through binding each time, so they work only after the layout has been
     * inflated.
     */
    private val friendRecycler get() = binding.friendTabScreenLayoutRecycler
    private val friendRequestRecycler get() = binding.friendRequestRecycler
    private val friendRequestRootContainer get() = binding.friendRequestRootContainer
    private val buttonAcceptAll get() = binding.friendRequestsButtonAcceptAll
    private val buttonDeclineAll get() = binding.friendRequestsButtonDeclineAll
    private val friendRequestsButtons get() = binding.friendRequestsButtonContainer
    private val addButton get() = binding.friendListAddButton
    private val noData get() = binding.friendListScreenNoData

    /**
     * While true, the request strip, the add button and the indexer stay hidden. setSearchViewOpen
     * refreshes the add button and the indexer at once. The request strip changes only when
     * setVisibilities runs, which onNewMessage does after every search message.
     */
    private var isSearchViewOpen = false
    private fun setSearchViewOpen(value: Boolean) {
        isSearchViewOpen = value
        updateIndexerVisibility()
        updateAddButtonVisibility()
    }

    /**
     * Both are lateinit and assigned in onCreate. Touching either one in onPresenterEvent before
     * that throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: FriendAdapter
    private lateinit var friendRequestAdapter: BuddyRequestAdapter

    override fun inflateLayoutAndGetBinding(layoutInflater: LayoutInflater) =
        FriendTabScreenLayoutBinding.inflate(layoutInflater)

    /**
     * Only FriendTabPresenter.Events types are handled and all others are ignored. LIST_UPDATED
     * refreshes the friend list and every visibility that depends on it. REQUESTS_UPDATED touches
     * only the request adapter and the request containers.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type is FriendTabPresenter.Events) {
            val eventType = event.type as FriendTabPresenter.Events
            Log.i("FriendTabScreen", "Presenter Event: " + eventType.name)
            when (eventType) {
                FriendTabPresenter.Events.LIST_UPDATED -> {
                    adapter.setData(presenter.data)
                    setVisibilities()
                    updateIndexerVisibility()
                    updateRecyclerVisibility()
                }
                FriendTabPresenter.Events.SHOW_TOAST -> {
                    // The event data must be a String, or this cast throws ClassCastException.
                    toastShort(event.data as String)
                }
                FriendTabPresenter.Events.REQUESTS_UPDATED -> {
                    friendRequestAdapter.setItems(presenter.buddyRequestItems)
                    setVisibilities()
                }
                else -> {}
            }
        }
    }

    override fun getTitle(): String = getString(R.string.tFriends)

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        buttonAcceptAll.onClick {
            presenter.acceptAllFriendRequests()
        }
        buttonDeclineAll.onClick {
            presenter.declineAllFriendRequests()
        }
        friendRecycler.colorFastRecycler()
        // The layout manager is set before the adapter is attached so that the saved scroll state
        // can be restored into it below.
        friendRecycler.layoutManager = PatchedLinearLayoutManager(activity)

        friendRequestAdapter = BuddyRequestAdapter(presenter.buddyRequestItems, ::onBuddyRequestClicked, branding)
        friendRequestRecycler.adapter = friendRequestAdapter

        adapter = FriendAdapter(::onItemClick, ::onItemLongClick, branding, presenter.data, presenter.adapterState)
        friendRecycler.adapter = adapter
        // Restores the scroll position saved by onSaveState under RECYCLER_STATE. On a first
        // launch the bundle is null, so the argument is null.
        friendRecycler.layoutManager?.onRestoreInstanceState(
            bundle?.getParcelable(RECYCLER_STATE)
        )
        updateAddButtonVisibility()

        addButton.onClick { handleAddFriend() }
    }

    /**
     * Only the request URI travels to the actions screen. That screen is shown as a dialog built
     * by createDialogForResult.
     */
    internal fun onBuddyRequestClicked(buddyRequest: BuddyRequest) {
        // open BuddyRequest actions dialog
        val friendRequestActionsDialogBundle = Bundle()
        friendRequestActionsDialogBundle.putString(BUDDY_REQUEST_URI, buddyRequest.uri)
        showScreenForResult(EMainScreenList.GENBAND_BUDDY_REQUEST_ACTIONS, friendRequestActionsDialogBundle)
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // Paired with unsubscribe in onStop, so events are received only while the screen is
        // started.
        presenter.subscribe(this)
    }

    override fun recolorViews(branding: Branding) {
        super.recolorViews(branding)
        branding.colorFloatingActionButton(addButton, ESetting.ColorBrandDefault)
    }

    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        // Stores the friend recycler's scroll state, which onCreate reads back.
        stateBundle.putParcelable(
            RECYCLER_STATE,
            friendRecycler.layoutManager?.onSaveInstanceState()
        )
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe(this)
    }

    override fun onResume() {
        super.onResume()
        // Recomputes the request containers because the presenter's request state may have changed
        // while the screen was paused.
        setVisibilities()
    }

    /**
     * The request strip needs both the presenter's approval and a closed search. For example, with
     * pending requests and search open, it is GONE. The accept-all and decline-all buttons depend
     * only on the presenter.
     */
    private fun setVisibilities() {
        val friendRequestRecyclerContainerVisible = presenter.isFriendRequestRecyclerContainerVisible()
        if (friendRequestRecyclerContainerVisible && !isSearchViewOpen) {
            friendRequestRootContainer.visibility = View.VISIBLE
        } else {
            friendRequestRootContainer.visibility = View.GONE
        }
        if (presenter.isFriendRequestButtonsContainerVisible()) {
            friendRequestsButtons.visibility = View.VISIBLE
        } else {
            friendRequestsButtons.visibility = View.GONE
        }
    }

    /**
     * An empty list swaps the recycler for the no-data view and sets the empty-friends text.
     */
    private fun updateRecyclerVisibility() {
        val isEmpty = presenter.data.items.isEmpty()

        friendRecycler.setVisible(!isEmpty)
        noData.setVisible(isEmpty)
        if (isEmpty) {
                noData.setText(R.string.tFriendsEmpty)
        }
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        return when (which) {
            // The caller must pass a bundle containing FRIEND_ID, as showOptionsDialog does.
            // Otherwise the !! operators throw. The dialog cannot be cancelled, so the user must
            // pick Yes or No.
            DIALOG_DELETE_FRIEND -> AlertDialog.Builder(activity)
                .setMessage(R.string.tAreYouSureDialog)
                .setCancelable(false)
                .setPositiveButton(R.string.tYes) { _, _ -> presenter.deleteFriend(data!!.getString(FRIEND_ID)!!) }
                .setNegativeButton(R.string.tNo, null)
                .create()
            // Used only in tablet mode, where goToFriendEditScreen shows the edit screen inside a
            // dialog and hands on the caller's bundle unchanged.
            DIALOG_FRIEND_EDIT -> ScreenHolderDialog
                .builder(activity)
                .screen(EMainScreenList.FRIEND_EDIT_SCREEN)
                .style(4)
                .bundle(data)
                .build()
            else -> super.createDialog(which, data)
        }
    }

    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? {
        return when (whichScreen) {
            // Hosts the buddy-request actions screen as a result dialog without a title. The
            // bundle carries BUDDY_REQUEST_URI.
            EMainScreenList.GENBAND_BUDDY_REQUEST_ACTIONS -> ScreenHolderDialog.builder(activity)
                .screen(EMainScreenList.GENBAND_BUDDY_REQUEST_ACTIONS)
                .style(8)
                .showTitle(false)
                .bundle(data)
                .build()
            else -> super.createDialogForResult(whichScreen, data)
        }
    }

    /**
     * Reached only from a long press on a phone. The SMS entry is removed from the inflated menu,
     * so it is never offered. Each remaining entry maps to edit, delete confirmation, details or
     * instant messaging.
     */
    private fun showOptionsDialog(view: View, item: FriendListItem) {
        val operations = PopupMenu(activity, view, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        operations.inflate(R.menu.friend_list_operations)
        operations.menu.removeItem(R.id.contact_option_sms)
        operations.onMenuItemClickWithCatch {
            when (it.itemId) {
                R.id.contact_option_edit -> {
                    viewEditScreen(item)
                }
                R.id.contact_option_delete -> {
                    val bundle = Bundle()
                    bundle.putString(FRIEND_ID, item.id)
                    showDialog(DIALOG_DELETE_FRIEND, bundle)
                }
                R.id.contact_option_view -> {
                    showDetailsScreen(item)
                }
                R.id.contact_option_im -> {
                    sendIm(item)
                }
            }
        }
        showPopupMenu(operations)
    }

    private fun showDetailsScreen(item: FriendListItem) {
        // The target depends on the item's source. Sip opens the Android contact. Friend opens the
        // contact by uniqueIdentifier, or by "" when that is null. Xmpp opens the XMPP buddy
        // display with the buddy key.
        when (val source = item.source) {
            is FriendListItem.Source.Sip -> {
                coordinator
                    .flow(ContactDisplayScreen.bundleForAndroidContact(source.sipBuddy.contact))
                    .goTo(EMainScreenList.CONTACT_DISPLAY)
            }
            is FriendListItem.Source.Friend -> {
                coordinator
                    .flow(ContactDisplayScreen.bundleForGenbandContact(source.friend.uniqueIdentifier ?: ""))
                    .goTo(EMainScreenList.CONTACT_DISPLAY)
            }
            is FriendListItem.Source.Xmpp -> {
                val bundle = Bundle()
                bundle.putString(KEY_BUDDY_ID, source.xmppBuddy.buddyKey)
                coordinator.flow(bundle).goTo(EMainScreenList.XMPP_BUDDY_DISPLAY)
            }
        }
    }

    private fun handleAddFriend() {
        val bundle = Bundle()
        // Add mode sends no friend key, unlike viewEditScreen, which adds FRIEND_KEY with edit
        // mode.
        bundle.putSerializable(FriendEditPresenter.SCREEN_MODE_KEY, FriendEditPresenter.ScreenMode.ACTION_ADD)
        goToFriendEditScreen(bundle)
    }

    private fun viewEditScreen(item: FriendListItem) {
        val bundle = Bundle()
        bundle.putString(FRIEND_KEY, item.id)
        bundle.putSerializable(FriendEditPresenter.SCREEN_MODE_KEY, FriendEditPresenter.ScreenMode.ACTION_EDIT)
        goToFriendEditScreen(bundle)
    }

    /**
     * Tablets show the edit screen as DIALOG_FRIEND_EDIT. Phones navigate to it as a full screen.
     */
    private fun goToFriendEditScreen(bundle: Bundle) {
        if (isInTabletMode()) {
            showDialog(DIALOG_FRIEND_EDIT, bundle)
        } else {
            coordinator
                .flow(bundle)
                .goTo(EMainScreenList.FRIEND_EDIT_SCREEN)
        }
    }

    /**
     * Only messages from CONTACT_ROOT_SCREEN are handled. The three keys are checked in order, so
     * when several are present the last one wins. For example, a message with both
     * SEARCH_VALUE_KEY and SEARCH_CLOSE_KEY leaves the text empty and the search closed.
     */
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        if (sender == EMainScreenList.CONTACT_ROOT_SCREEN) {
            if (message.containsKey(SEARCH_VALUE_KEY)) {
                presenter.setSearchText(message.getString(SEARCH_VALUE_KEY) ?: "")
                setSearchViewOpen(true)
            }
            if (message.containsKey(SEARCH_CLOSE_KEY)) {
                presenter.setSearchText("")
                setSearchViewOpen(false)
            }
            if (message.containsKey(SEARCH_CLEAR_KEY)) {
                presenter.setSearchText("")
                // Clearing empties the filter text but keeps search mode open, so the strip and
                // the add button stay hidden.
                setSearchViewOpen(true)
            }
            setVisibilities()
        }
    }

    internal fun onItemClick(item: FriendListItem) {
        showDetailsScreen(item)
    }

    internal fun onItemLongClick(view: View, item: FriendListItem) {
        // Long presses do nothing in tablet mode.
        if (!isInTabletMode()) {
            showOptionsDialog(view, item)
        }
    }

    /**
     * Requires the presenter to report that an IM can be sent; otherwise the user sees a
     * no-active-account toast. The conversation always starts with exactly one buddy id, taken
     * from whichever source the item has.
     */
    private fun sendIm(item: FriendListItem) {
        if (presenter.canSendImActiveItem()) {
            val bundle = Bundle()
            val buddyIds = ArrayList<String>()

            buddyIds.add(when (val source = item.source) {
                is FriendListItem.Source.Friend -> FriendUtils.getFriendKey(source.friend)
                is FriendListItem.Source.Sip -> source.sipBuddy.buddyKey
                is FriendListItem.Source.Xmpp -> source.xmppBuddy.buddyKey
            })

            bundle.putStringArrayList(BUDDY_IDS, buddyIds)
            // The chat type comes from the account type of the single buddy id. Sip gives
            // ChatType.SIP, and any other type gives ChatType.XMPP.
            bundle.putInt(
                CONVERSATION_TYPE,
                (if (Participant(buddyIds[0]).type == EAccountType.Sip) ChatType.SIP else ChatType.XMPP).typeId
            )
            coordinator.flow(bundle).goTo(EMainScreenList.CONVERSATION)
        } else {
            toastLong(getString(R.string.tNoAccountActive))
        }
    }

    /**
     * The filter value is stored in the presenter. getBuddyAvailability reads it back from there.
     */
    override fun setBuddyAvailability(value: BuddyAvailability) {
        presenter.setBuddyFilterType(value)
    }

    override fun getBuddyAvailability(): BuddyAvailability {
        return presenter.buddyFilterType
    }

    private fun updateIndexerVisibility() {
        // The indexer appears only when search is closed and the list has more than 10 items. With
        // 11 items it shows; with 10 it stays hidden.
        friendRecycler.setAlphabetIndexerVisibility(!isSearchViewOpen && presenter.data.items.size > 10)
    }

    private fun updateAddButtonVisibility() {
        addButton.setVisible(!isSearchViewOpen)
    }

    override fun getPresenterClass(): Class<out FriendTabPresenter> =
        FriendTabPresenter::class.java
}

/**
 * Bundle keys shared by this screen's saved state, dialogs and navigation bundles. The two dialog
 * ids select the branches in createDialog.
 */
private const val RECYCLER_STATE = "FriendTabScreen.RECYCLER_STATE"
private const val BUDDY_REQUEST_URI = "BUDDY_REQUEST_URI"
private const val FRIEND_ID = "FRIEND_ID"
private const val FRIEND_KEY = "FRIEND_KEY"
private const val KEY_BUDDY_ID = "XmppBuddyDisplayPresenter.KEY_BUDDY_ID"
private const val SEARCH_VALUE_KEY = "SEARCH_VALUE_KEY"
private const val SEARCH_CLOSE_KEY = "SEARCH_CLOSE_KEY"
private const val SEARCH_CLEAR_KEY = "SEARCH_CLEAR_KEY"
private const val BUDDY_IDS = "BUDDY_IDS"
private const val CONVERSATION_TYPE = "CONVERSATION_TYPE"
private const val DIALOG_DELETE_FRIEND = 1
private const val DIALOG_FRIEND_EDIT = 2
