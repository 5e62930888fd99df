/*
 * Shows a screen where the user picks one contact and receives its buddy id and conversation type.
 * A spinner (all or online) and a search field write into the presenter's filters. The presenter's
 * list is shown in a recycler, and when it is empty a message is shown instead. The screen
 * observes the presenter only between onStart and onStop, so NewData updates reach the adapter
 * only while the screen is started. onCreate must run before any event arrives, because it
 * initialises the lateinit createBundle and adapter. Clicking an item dismisses the dialog and
 * publishes the creation arguments, extended with the selection.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.customelements.internal.SpinnerUtils
import com.lanvino.common.databinding.FriendPickerScreenBinding
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.branding.colorFastRecycler
import com.lanvino.common.uiframework.presenters.IPresenterObserver
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.afterChange
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.util.genband.FriendUtils
import com.lanvino.voip.R

class FriendPickerScreen : AbstractScreen<FriendPickerPresenter, FriendPickerScreenBinding>() {
    private val branding get() = BriaGraph.getBranding()
    /**
     * Holds the onCreate arguments and is later reused as the result bundle, so the published
     * result holds those arguments plus BUDDY_IDS and CONVERSATION_TYPE.
     */
    private lateinit var createBundle: Bundle
    private lateinit var adapter: FriendPickerAdapter

    override fun onPresenterEvent(event: PresenterEvent)
    {
        // Only NewData is handled: the adapter gets the current list and the empty-state view is
        // updated.
        if(event.type == FriendPickerPresenter.Event.NewData)
        {
            adapter.setData(presenter.cachedList)
            updateRecyclerVisibility()
        }
    }

    override fun getTitle(): String = getString(R.string.tChooseBuddyRecipient)

    override fun getPresenterClass(): Class<out FriendPickerPresenter> = FriendPickerPresenter::class.java

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): FriendPickerScreenBinding = FriendPickerScreenBinding.inflate(inflater)

    override fun onCreate(arguments: Bundle?)
    {
        super.onCreate(arguments)
        // A null argument bundle throws here.
        createBundle = arguments!!

        // When there is no saved screen state, the search text and list are reset, while
        // buddyAvailability keeps its previous value because cleanSlate does not touch it.
        if(!arguments.containsKey("FriendPickerScreenSCREEN_STATE")){
            presenter.cleanSlate()
        }

        binding.friendPickerScreenRecycler.colorFastRecycler()
        val spinnerItems = arrayOf(getString(R.string.tDisplayAllBuddies), getString(R.string.tDisplayOnlyOnlineBuddies))
        SpinnerUtils.populateSpinner(binding.friendPickerScreenSpinner, spinnerItems);

        // Maps the availability to a spinner position that matches the spinnerItems order: All
        // becomes 0 and Online becomes 1.
        val filterIndex = when(presenter.buddyAvailability) {
            BuddyAvailability.All -> 0
            BuddyAvailability.Online -> 1
        }

        // Selects a position only if it is valid and differs from the current one, and this runs
        // before the listener is attached.
        if(filterIndex >= 0 && filterIndex < binding.friendPickerScreenSpinner.adapter.count && filterIndex != binding.friendPickerScreenSpinner.selectedItemPosition)
        {
            binding.friendPickerScreenSpinner.setSelection(filterIndex)
        }
        SpinnerUtils.setSpinnerListener(binding.friendPickerScreenSpinner, object : SpinnerUtils.OnItemSelectedAdapter() {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Position 1 means online only and any other position means all, and the
                // assignment makes the presenter rebuild.
                presenter.buddyAvailability =
                        if(position == 1) BuddyAvailability.Online else BuddyAvailability.All
            }
        })
        binding.friendPickerScreenSearchText.run{
            // Restores the text before the change listener is attached, and each later edit sets
            // searchText, which schedules another rebuild.
            setText(presenter.searchText)
            afterChange { text -> presenter.searchText = text }
        }

        with(binding.friendPickerScreenRecycler)
        {
            layoutManager = PatchedLinearLayoutManager(activity)
            // The adapter starts from the presenter's current list, so a retained list appears at
            // once, and it is also stored in the field used by onPresenterEvent.
            adapter = FriendPickerAdapter(presenter.cachedList, branding, ::onItemClicked).also { this@FriendPickerScreen.adapter = it }
            // Restores the scroll state saved under FriendPickerScreenRECYCLER_STATE in the
            // arguments.
            layoutManager?.onRestoreInstanceState(arguments.getParcelable("FriendPickerScreenRECYCLER_STATE"))
        }
    }

    private fun updateRecyclerVisibility() {
        if (presenter.cachedList.isEmpty()) {
            binding.friendPickerScreenRecycler.setVisible(false)
            binding.friendPickerScreenNoData.run {
                setVisible(true)
                // An empty search means there are no friends at all, so tFriendsEmpty is shown,
                // while a non-empty search shows tNoMatchesFound.
                if (presenter.searchText.isEmpty()) {
                    setText(R.string.tFriendsEmpty)
                } else {
                    setText(R.string.tNoMatchesFound)
                }
            }
        } else {
            binding.friendPickerScreenRecycler.setVisible(true)
            binding.friendPickerScreenNoData.setVisible(false)
        }
    }

	internal fun onItemClicked(item: FriendListItem)
    {
        dismissScreenHolderDialog()

        // The id depends on the item's source: a Genband friend's key comes from FriendUtils, and
        // SIP and XMPP buddies use their own buddyKey.
        val buddyId: String = when (val source = item.source) {
            is FriendListItem.Source.Friend -> FriendUtils.getFriendKey(source.friend)
            is FriendListItem.Source.Sip -> source.sipBuddy.buddyKey
            is FriendListItem.Source.Xmpp -> source.xmppBuddy.buddyKey
            else -> throw NoWhenBranchMatchedException()
        }

        createBundle.run {
            putStringArrayList("BUDDY_IDS", arrayListOf(buddyId))
            // The conversation type is derived from the buddy key itself.
            putInt("CONVERSATION_TYPE", FriendUtils.getImTypeFromFriendKey(buddyId))
            publishResult(this)
        }
    }

    override fun onStart(arguments: Bundle?) {
        super.onStart(arguments)
        // Subscribing here pairs with unsubscribing in onStop.
        presenter.subscribe(this)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe(this)
    }
}
