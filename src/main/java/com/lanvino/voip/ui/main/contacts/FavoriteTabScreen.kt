/*
 * Shows the favorites and keeps them in step with the presenter. While started, it subscribes to
 * the presenter's Rx streams: one for the list data and others that decide whether the list, the
 * empty text, the permission view and the index show. A coroutine in the presenter's scope drives
 * the clear-all button, and onStop drops all of these. A tap goes through call, which either calls
 * at once or opens a number chooser; a long press opens a call and delete menu. A removal that the
 * presenter reports is held in removed until Undo hands it back.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.SectionIndexer
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.branding.colorFastRecycler
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.uireusable.TextListAdapter
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.voip.R
import com.lanvino.voip.databinding.FavoriteTabScreenBinding
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The favorites tab: the favorites with their presence, the index past 10 of them, the empty text
 * or, without the contacts permission, the view that asks for it. A tap calls a favorite; a long
 * press offers to call one of its numbers or to delete it, with an undo action.
 */
class FavoriteTabScreen : AbstractScreen<FavoriteTabPresenter, FavoriteTabScreenBinding>() {
    /**
     * Created in onCreate; onStart subscribes it to the list data, so onCreate must run first.
     */
    private lateinit var adapter: FavoriteAdapter
    /**
     * Holds every Rx subscription of one start; clear disposes them but leaves the container
     * usable for the next start.
     */
    private val subscriptions = CompositeDisposable()
    /**
     * The coroutine that collects the clear-all visibility; it is cancelled on stop and replaced
     * on each start.
     */
    private var clearAllVisibility: Job? = null
    /**
     * The favorite most recently removed, waiting for Undo; a newer removal overwrites it, so only
     * the latest can be restored.
     */
    private var removed: FavoriteDataItem? = null

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = FavoriteTabScreenBinding.inflate(inflater)

    override fun getPresenterClass() = FavoriteTabPresenter::class.java

    override fun getTitle(): String = getString(R.string.tFavorites)

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type) {
            // A null text gives an empty toast, not a failed cast.
            FavoriteTabPresenter.Events.SHOW_TOAST -> toastShort(event.data as String? ?: "")
            FavoriteTabPresenter.Events.SHOW_UNDO_ACTION_FOR_REMOVE -> {
                removed = event.data as FavoriteDataItem
                // Within this screen, only the Undo button hides the bar again.
                binding.favoriteTabUndoBar.setVisible(true)
            }
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.favoriteTabRecycler.colorFastRecycler()
        binding.favoriteTabRecycler.layoutManager = PatchedLinearLayoutManager(activity)
        // A tap calls the favorite behind the row; a long press opens the options menu anchored to
        // that row's view.
        adapter = FavoriteAdapter({ call(it.favoriteDataItem()) }, ::showOptionsMenu)
        binding.favoriteTabRecycler.adapter = adapter
        binding.favoriteTabAllowAccess.onClick {
            // No handler for the answer appears here; onResume asks the presenter to look at the
            // permission again instead.
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_CONTACTS), REQUEST_READ_CONTACTS)
        }
        binding.favoriteTabClearAll.onClick { presenter.clearAllFavorites() }
        binding.favoriteTabUndo.onClick {
            // After a first Undo, removed is null, so a second tap restores nothing.
            removed?.let(presenter::undoFavoriteRemove)
            removed = null
            binding.favoriteTabUndoBar.setVisible(false)
        }
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
        // getData is subscribed with no consumer, so it runs only for what it does; the adapter is
        // fed from listDataFlowable on the main thread.
        subscriptions.addAll(
            presenter.getData().subscribe(),
            presenter.listDataFlowable.observeOn(AndroidSchedulers.mainThread()).subscribe(adapter::setData),
            show(presenter.getRecyclerVisible(), binding.favoriteTabRecycler),
            show(presenter.getNoDataTextVisible(), binding.favoriteTabNoData),
            show(presenter.getMissingPermissionContainerVisible(), binding.favoriteTabMissingPermission),
            presenter.getAlphabetIndexerVisible().observeOn(AndroidSchedulers.mainThread())
                .subscribe { binding.favoriteTabRecycler.setAlphabetIndexerVisibility(it) },
        )
        // The job runs in the presenter's scope rather than the screen's, so onStop has to cancel
        // it by hand.
        clearAllVisibility = presenter.scope.launch {
            presenter.getClearFavoritesMenuItemVisible().collect { binding.favoriteTabClearAll.setVisible(it) }
        }
    }

    /** A permission request closes with the activity resuming. */
    override fun onResume() {
        super.onResume()
        presenter.permissionsMayHaveChanged()
    }

    override fun onStop(finishing: Boolean) {
        // Stops every view update before the presenter is unsubscribed; onStart sets each of them
        // up again.
        subscriptions.clear()
        clearAllVisibility?.cancel()
        presenter.unsubscribe(this)
        super.onStop(finishing)
    }

    /**
     * The stream is observed on the main thread because it changes a view; the returned Disposable
     * goes into subscriptions.
     */
    private fun show(visible: Flowable<Boolean>, view: View) =
        visible.observeOn(AndroidSchedulers.mainThread()).subscribe { view.setVisible(it) }

    /** Calls on the preferred or only number; a favorite with several numbers and no preference asks which. */
    private fun call(favorite: FavoriteDataItem) {
        // The chooser opens only when the call option applies and no direct call is possible; in
        // every other case, including when the option does not apply, the favorite is called
        // directly.
        if (presenter.shouldShowOptionCall(favorite) && !presenter.canDirectlyCall(favorite)) {
            chooseNumberAndCall(favorite)
        } else {
            presenter.directlyCallFavorite(favorite)
        }
    }

    private fun chooseNumberAndCall(favorite: FavoriteDataItem) {
        // The numbers load on the calling thread, which holds the UI until they are read; the
        // dialog lists their formatted form.
        val numbers = presenter.loadPhoneNumbersBlocking(favorite).map { it.formattedNumber }
        val remember = CheckBox(activity).apply { setText(R.string.tRememberChoice) }
        AlertDialog.Builder(activity)
            .setTitle(favorite.name)
            .setView(remember)
            .setItems(numbers.toTypedArray()) { _, which ->
                presenter.updateFavoriteCallChoice(favorite, numbers[which], remember.isChecked)
                presenter.directlyCallFavorite(favorite, numbers[which])
            }
            .show()
    }

    private fun showOptionsMenu(view: View, item: FavoriteTabPresenter.Item) {
        val favorite = item.favoriteDataItem()
        // The popup sits below the long-pressed row, centred on it.
        val operations = PopupMenu(activity, view, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        operations.inflate(R.menu.favorite_list_operations)
        // Without the call option, only Delete is left in the menu.
        if (!presenter.shouldShowOptionCall(favorite)) operations.menu.removeItem(R.id.favorite_option_call)
        operations.onMenuItemClickWithCatch {
            when (it.itemId) {
                R.id.favorite_option_call -> chooseNumberAndCall(favorite)
                // Undo is offered only if the presenter then fires SHOW_UNDO_ACTION_FOR_REMOVE.
                R.id.favorite_option_delete -> presenter.deleteActiveItemFromFavorite(favorite)
            }
        }
        showPopupMenu(operations)
    }

    /** The favorites: name, presence note and icon; its sections are those of the list. */
    private class FavoriteAdapter(onClick: (FavoriteTabPresenter.Item) -> Unit, onLongClick: (View, FavoriteTabPresenter.Item) -> Unit) :
        TextListAdapter<FavoriteTabPresenter.Item>(
            emptyList(), { TextUtils.concat(it.nameForDisplay, "  ", it.presenceNote ?: "") }, onClick, onLongClick,
        ),
        SectionIndexer {
        // Starts empty, so the indexer can answer before the first data arrive.
        private var sections = Sections(emptyList())

        fun setData(data: FavoriteTabPresenter.ListData) {
            // The sections are replaced together with the items, so the index and the rows
            // describe the same list.
            sections = data.sections
            setItems(data.items)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            // A row without a presence icon gets null, which clears any icon left from a recycled
            // row.
            val icon = items[position].presenceIcon?.let { ContextCompat.getDrawable(holder.itemView.context, it) }
            (holder.itemView as TextView).setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
        }

        override fun getSections(): Array<Any> = sections.sections

        override fun getPositionForSection(section: Int) = sections.getPositionForSection(section)

        override fun getSectionForPosition(position: Int) = sections.getSectionForPosition(position)
    }

    companion object {
        /**
         * Request code of the contacts permission request; nothing in this screen reads it back.
         */
        private const val REQUEST_READ_CONTACTS = 302
    }
}
