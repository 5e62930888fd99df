/*
 * Turns the current owner's favorites into a sorted, sectioned contact list with presence, and
 * runs calling, removal, undo and clearing of favorites. getData merges favorites, SIP buddies and
 * the name formatter, then pushes each built list into listDataProcessor. getListData and the
 * visibility flowables read only that processor, so they see the empty seed list until getData is
 * subscribed. The view learns of toasts and undo offers through firePresenterEvent. READ_CONTACTS
 * is rechecked each time permissionsMayHaveChanged emits a signal.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.util.Log
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.asFlow

class FavoriteTabPresenter : AbstractPresenter() {

    /**
     * Seeded with one signal so a new subscriber to readContactsFlowable gets a permission check
     * at once, and each later signal triggers another check.
     */
    private val permissionProcessor: BehaviorProcessor<GenericSignal> = BehaviorProcessor.createDefault(
        GenericSignal
    )
    /**
     * Starts with an empty list so getListData returns at once and the visibility flowables emit
     * before getData has produced anything.
     */
    private var listDataProcessor: BehaviorProcessor<ListData> = BehaviorProcessor.createDefault(
        ListData(emptyList(), Sections(emptyList()))
    )

    /**
     * Built in getData, where favoriteId is filled with the contact's id.
     */
    class Item(
        val favoriteId: String,
        val avatarUri: String?,
        val presenceIcon: Int?,
        val presenceNote: String?,
        val nameForDisplay: CharSequence,
        val nameForSorting: String,
    ) {
        // Needs favoriteId to parse as an Int and a favorite to exist for the current owner;
        // otherwise this throws.
        fun favoriteDataItem(): FavoriteDataItem =
            BriaGraph.getFavoritesApi().getFavoriteItemByCurrentOwner(favoriteId.toInt())!!
    }

    class ListData(
        var items: List<Item>,
        val sections: Sections
    )

    /**
     * These getters look up BriaGraph on every access instead of keeping a reference.
     */
    private val favoritesApi
        get() = BriaGraph.getFavoritesApi()

    private val phoneCtrl
        get() = BriaGraph.phoneCtrl

    private val sipBuddies
        get() = BriaGraph.getSipBuddies()

    private val permissionChecker
        get() = BriaGraph.permissionChecker

    private val contactNameFormatter
        get() = BriaGraph.getContactNameFormatter()

    private val getContactByIdFunction
        get() = BriaGraph::getContactById

    fun callFromDefaultDevice(item: FavoriteDataItem) {
        Log.i("DefaultDevice", "TODO, work in progress")
    }

    /**
     * Handles an empty number list first, then prefers the stored preferred address over the
     * loaded numbers. With numbers [a, b] and no preferred address, a is dialled. Loading the
     * numbers blocks the calling thread.
     */
    fun directlyCallFavorite(favorite: FavoriteDataItem) {
        val numbers = favoritesApi.loadPhoneNumbersBlocking(favorite)
        if (numbers.isEmpty()) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tFavoriteNoNumbers))
        } else if (!favorite.preferredAddress.isNullOrEmpty()) {
            directlyCallFavorite(favorite, favorite.preferredAddress!!)
        } else {
            directlyCallFavorite(favorite, numbers[0].formattedNumber)
        }
    }

    /**
     * True only with two or more numbers, which is when the user needs to choose one.
     */
    fun shouldShowOptionCall(favorite: FavoriteDataItem): Boolean {
        val numbers = favoritesApi.loadPhoneNumbersBlocking(favorite)
        return numbers.size > 1
    }

    /**
     * With no preferred address and zero numbers this is false, as it is with two or more numbers.
     */
    fun canDirectlyCall(favorite: FavoriteDataItem): Boolean {
        val numbers = favoritesApi.loadPhoneNumbersBlocking(favorite)
        return favorite.preferredAddress.isNullOrEmpty().not() || numbers.size == 1
    }

    fun updateFavoriteCallChoice(favorite: FavoriteDataItem, number: String, rememberChoice: Boolean) {
        favoritesApi.updateFavoriteCallChoice(favorite, number, rememberChoice)
    }

    /**
     * A false result from call means the call did not start, so the toast shows lastError's
     * description, which may be null.
     */
    fun directlyCallFavorite(favorite: FavoriteDataItem, number: String) {
        if (!phoneCtrl.call(
                number,
                null,
                favorite.name,
                CallData.ECallType.Generic,
                "favourites"
            )
        ) {
            firePresenterEvent(Events.SHOW_TOAST, phoneCtrl.lastError?.description)
        }
    }

    fun deleteActiveItemFromFavorite(
        favoriteDataItem: FavoriteDataItem,
    ) {
        // The undo event carries the removed item so the view can hand it back to
        // undoFavoriteRemove.
        firePresenterEvent(Events.SHOW_UNDO_ACTION_FOR_REMOVE, favoriteDataItem)
        favoritesApi.removeFavorite(favoriteDataItem)
    }

    fun undoFavoriteRemove(favorite: FavoriteDataItem) {
        // The item is added back inside the presenter's coroutine scope, not on the caller's
        // thread.
        scope.launch {
            favoritesApi.addFavorite(favorite)
        }
    }

    fun clearAllFavorites(): Boolean {
        return favoritesApi.clearAllFavorites()
    }

    fun getListData(): ListData {
        // The processor always holds a value because of its seed, so this does not wait for
        // getData.
        return this.listDataProcessor.blockingFirst()
    }

    /**
     * combineLatest first emits once all three sources have emitted, then again on each change;
     * backpressure keeps only the newest combination. Favorites whose contact is not found are
     * dropped. The rest are sorted by their sorting name, then turned into items with the buddy
     * presence icon and note. The list reaches listDataProcessor only while this flowable is
     * subscribed.
     */
    fun getData(): Flowable<ListData> =
        Flowables.combineLatest(
            favoritesApi.allFavoritesByCurrentOwnerFlowable,
            sipBuddies.buddiesFlowable,
            contactNameFormatter.toFlowable(BackpressureStrategy.LATEST),
        )
            .onBackpressureLatest()
            .observeOn(Schedulers.computation())
            .map { (favorites, buddies, contactNameFormatter) ->
                val contacts = favorites
                    .mapNotNull { favorite ->
                        getContactByIdFunction(favorite.contactID.toString())?.let { contact -> favorite to contact }
                    }
                    .sortedBy { (_, contact) -> contactNameFormatter.formatNameForSorting(contact).toString() }
                    .map { (favorite, contact) ->
                        Item(
                            contact.id,
                            contact.photoUri,
                            buddies.find { it.contact.id == contact.id }?.presence?.status?.iconResourceId,
                            buddies.find { it.contact.id == contact.id }?.presence?.status?.getString(context),
                            contactNameFormatter.formatNameForDisplayAndSignifySortOrder(contact),
                            contactNameFormatter.formatNameForSorting(contact).toString(),
                        )
                    }

                // The sections are built from the same sorted names, so the indexer's letters
                // follow the row order.
                ListData(items = contacts, sections = Sections(contacts.map { it.nameForSorting }))
            }
            .doOnNext { change -> listDataProcessor.onNext(change) }

    /**
     * hide stops subscribers from reaching the processor and pushing values into it.
     */
    val listDataFlowable: Flowable<ListData>
        get() = listDataProcessor.hide()
            .onBackpressureLatest()

    /**
     * Stays false without READ_CONTACTS, even when favorites exist.
     */
    fun getRecyclerVisible(): Flowable<Boolean> =
        Flowables.combineLatest(
            listDataFlowable,
            readContactsFlowable
        )
            .observeOn(Schedulers.computation())
            .map { (listData, readContacts) -> readContacts && listData.items.isNotEmpty() }

    /**
     * With exactly 10 items the indexer is hidden; 11 shows it.
     */
    fun getAlphabetIndexerVisible(): Flowable<Boolean> =
        listDataFlowable
            .map { listData -> listData.items.size > 10 }

    /**
     * Without permission both this and the recycler are false, which leaves only the
     * missing-permission container visible.
     */
    fun getNoDataTextVisible(): Flowable<Boolean> =
        Flowables.combineLatest(
            listDataFlowable,
            readContactsFlowable,
        )
            .observeOn(Schedulers.computation())
            .map { (listData, readContacts) -> readContacts && listData.items.isEmpty() }

    /**
     * Gives the same list data as a coroutine Flow for the menu.
     */
    fun getClearFavoritesMenuItemVisible(): Flow<Boolean> =
        listDataFlowable.asFlow().map { listData -> listData.items.isNotEmpty() }

    fun getMissingPermissionContainerVisible(): Flowable<Boolean> =
        readContactsFlowable
            .map { !it }

    fun permissionsMayHaveChanged() {
        // Each signal makes every readContactsFlowable subscriber check the permission again.
        permissionProcessor.onNext(GenericSignal)
    }

    fun isDefaultDeviceMenuAllow(): Boolean {
        return false
    }

    fun loadPhoneNumbersBlocking(favorite: FavoriteDataItem): List<FavoritesApiImpl.FavoritePhoneNumber> {
        return favoritesApi.loadPhoneNumbersBlocking(favorite)
    }

    /**
     * Each access builds a new chain, and the check runs when a signal arrives, not when the chain
     * is built.
     */
    private val readContactsFlowable: Flowable<Boolean>
        get() = permissionProcessor.map {
            permissionChecker.isPermissionGranted(Manifest.permission.READ_CONTACTS)
        }

    enum class Events : IPresenterEventTypeEnum {
        SHOW_TOAST,
        SHOW_UNDO_ACTION_FOR_REMOVE,
    }
}
