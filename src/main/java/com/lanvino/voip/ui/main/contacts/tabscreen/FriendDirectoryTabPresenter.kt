/*
 * Keeps one directory search current at a time. Each new search text bumps searchId and starts a
 * search on the Genband module, whose callback updates the list only while its id is still the
 * latest. Every list change replaces mData and fires LIST_UPDATED, so the screen can redraw.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.TextListAdapter

/** The directory tab: searches the Genband server's directory for the search text; loading while the server answers. */
class FriendDirectoryTabPresenter : AbstractPresenter() {
    enum class Events : IPresenterEventTypeEnum { LIST_UPDATED }

    /** Counts the searches; an answer to any but the last is dropped. */
    private var searchId = 0

    var mData = FriendDirectoryTabAdapter.ListData(emptyList())
        private set
    val adapterState = TextListAdapter.AdapterState<FriendDataObject>()
    /**
     * True from a non-blank search until its current answer arrives or the search is stopped.
     */
    var isDataLoading = false
        private set

    var searchText = ""
        set(value) {
            field = value
            // Texts "a" then "ab" get ids 1 and 2; if the answer for "a" arrives after that, 1 !=
            // 2 and it is dropped.
            val id = ++searchId
            isDataLoading = value.isNotBlank()
            // A blank text clears the list at once and starts no search.
            if (!isDataLoading) return show(emptyList())
            // Throws when there is no Genband contact module.
            BriaGraph.getGenbandContactModule()!!.searchDirectory(value) { found ->
                if (id == searchId) {
                    isDataLoading = false
                    show(found)
                }
            }
        }

    fun stopRemoteProcess() {
        // Bumping the id makes any answer still on its way stale, so it is dropped when it
        // arrives.
        searchId++
        isDataLoading = false
    }

    fun clearAllSearchData() {
        stopRemoteProcess()
        // Also shows an empty list, where stopRemoteProcess alone leaves the rows as they were.
        show(emptyList())
    }

    private fun show(items: List<FriendDataObject>) {
        mData = FriendDirectoryTabAdapter.ListData(items)
        firePresenterEvent(Events.LIST_UPDATED)
    }
}
