/*
 * Shows a friend directory tab as a list, swapping between a progress indicator, a no-results
 * message and the list itself based on the presenter's loading flag and item count. The adapter is
 * built in onCreate over the presenter's shared data and adapter state. The screen subscribes to
 * the presenter in onStart, unsubscribes in onStop, and refreshes the adapter on LIST_UPDATED.
 * Search messages from the contact root screen become presenter calls. A tap opens contact
 * details, and a long press outside tablet mode offers a popup with a view option.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.PopupMenu
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.databinding.GbDirectoryLayoutBinding
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList

class FriendDirectoryTabScreen : AbstractScreen<FriendDirectoryTabPresenter, GbDirectoryLayoutBinding>() {

    /**
     * Assigned only in onCreate, so a LIST_UPDATED event handled before onCreate would throw on
     * access.
     */
    private lateinit var mAdapter: FriendDirectoryTabAdapter
    /**
     * These getters look up BriaGraph on every access instead of caching the result.
     */
    private val branding get() = BriaGraph.getBranding()
    private val commonNameFormatterHolder get() = BriaGraph.getCommonNameFormatterHolder()
    /**
     * The view getters read the binding on each call, so they are usable only while the binding
     * exists.
     */
    private val recycler get() = binding.friendDirectoryLayoutRecycler
    private val progress get() = binding.friendDirectoryScreenProgress
    private val description get() = binding.friendDirectoryScreenDesc

    override fun getTitle(): String {
        return ""
    }

    override fun getPresenterClass(): Class<FriendDirectoryTabPresenter> {
        return FriendDirectoryTabPresenter::class.java
    }

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): GbDirectoryLayoutBinding {
        return GbDirectoryLayoutBinding.inflate(inflater)
    }

    /**
     * Events of other types are ignored, and among the presenter's own events only LIST_UPDATED
     * causes any change.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        val eventType = event.type
        if (eventType is FriendDirectoryTabPresenter.Events) {
            Log.i("GBDirectoryTabScreen", "Presenter Event: " + eventType.name)
            when (eventType) {
                FriendDirectoryTabPresenter.Events.LIST_UPDATED -> {
                    mAdapter.setData(presenter.mData)
                    // Recomputing visibility here lets an update that empties the list show the
                    // no-results message instead of a blank recycler.
                    updateRecyclerVisibility()
                }
                else -> {}
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        recycler.layoutManager = PatchedLinearLayoutManager(activity)
        // The adapter receives the formatter value current at creation, plus the presenter's own
        // data and adapter state objects.
        mAdapter = FriendDirectoryTabAdapter(commonNameFormatterHolder.current, this::onItemClicked, this::onItemLongClicked, branding,  presenter.mData, presenter.adapterState)
        recycler.adapter = mAdapter
        // Restore the scroll position saved in onSaveState
        recycler.layoutManager?.onRestoreInstanceState(bundle?.getParcelable("GBDirectoryTabScreen.RECYCLER_STATE"))
    }

    override fun onResume() {
        super.onResume()
        updateRecyclerVisibility()
    }

    /**
     * Exactly one of the three views ends up visible. Loading wins even when items already exist,
     * for example a second search while old results are shown.
     */
    private fun updateRecyclerVisibility() {
        if(presenter.isDataLoading){
            progress.setVisible(true)
            description.setVisible(false)
            recycler.setVisible(false)
        } else {
            if (presenter.mData.items.isEmpty()) {
                description.setVisible(true)
                progress.setVisible(false)
                recycler.setVisible(false)
                description.setText(R.string.tNoResults) // TODO: create distinct message for search results
            } else {
                recycler.setVisible(true)
                progress.setVisible(false)
                description.setVisible(false)
            }
        }
    }

    private fun showOptionsDialog(view: View, item: FriendDataObject) {
        val menu = PopupMenu(activity, view, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
        menu.inflate(R.menu.remote_contact_tab_operations)
        menu.onMenuItemClickWithCatch {
            // Only the view option is acted on; any other menu item id does nothing.
            if (it.itemId == R.id.contact_option_view) {
                showDetailsScreen(item)
            }
        }
        showPopupMenu(menu)
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // Paired with the unsubscribe in onStop, so the screen receives presenter events only
        // between start and stop.
        presenter.subscribe(this)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe(this)
    }

    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        // The key must match the one read in onCreate, or the scroll position will not be
        // restored.
        stateBundle.putParcelable("GBDirectoryTabScreen.RECYCLER_STATE", recycler.layoutManager?.onSaveInstanceState())
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        // Messages from any other sender are ignored entirely.
        if(sender != EMainScreenList.CONTACT_ROOT_SCREEN) return

        // The three keys are checked independently in this order. A single message can set the
        // text, then stop, then clear.
        if(message.containsKey("SEARCH_VALUE_KEY")){
            presenter.searchText = message.getString("SEARCH_VALUE_KEY") ?: ""
        }

        if (message.containsKey("SEARCH_CLOSE_KEY")){
            presenter.stopRemoteProcess()
        }

        if(message.containsKey("SEARCH_CLEAR_KEY")){
            presenter.clearAllSearchData()
        }

        updateRecyclerVisibility()
    }

    private fun showDetailsScreen(item: FriendDataObject) {
        // A missing identifier is passed on as an empty string rather than stopping navigation.
        val bundle = ContactDisplayScreen.bundleForGenbandContact(item.uniqueIdentifier ?: "")
        coordinator.flow(bundle).goTo(EMainScreenList.CONTACT_DISPLAY)
    }

    internal fun onItemClicked(item: FriendDataObject) {
        showDetailsScreen(item)
    }

    internal fun onItemLongClicked(view: View, item: FriendDataObject) {
        // In tablet mode a long press does nothing.
        if (!isInTabletMode()) {
            showOptionsDialog(view, item)
        }
    }

}
