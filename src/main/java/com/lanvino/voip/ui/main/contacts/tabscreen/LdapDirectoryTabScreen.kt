/*
 * Shows the results of an LDAP directory search as a list, with a progress indicator while a
 * search runs and a text when there is nothing to show. Two inputs drive the screen: the
 * presenter's isLoadingProcessor stream sets the loading flag, and the presenter's events set the
 * empty flag. Both paths end in updateVisibility, which works out all three views from those two
 * flags. Search text and the close signal arrive as messages from the contact root screen and are
 * passed on to the presenter. Both subscriptions start in onStart and end in onStop, so no view is
 * touched while the screen is stopped.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import android.view.LayoutInflater
import com.lanvino.common.controller.contacts.ldap.LdapContactNameFormatterHolder
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.voip.databinding.LdapDirectoryLayoutBinding
import com.lanvino.voip.ui.main.contacts.ContactRootScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The LDAP directory tab: the entries found, a progress while a search runs, and the error or "no
 * results" text when there is nothing to show. The search text comes from the contacts screen.
 */
class LdapDirectoryTabScreen : AbstractScreen<LdapDirectoryTabPresenter, LdapDirectoryLayoutBinding>() {
    /**
     * Set in onCreate with the name formatter that is current at that moment. It is lateinit, so a
     * LIST_UPDATED event that arrived before onCreate would throw.
     */
    private lateinit var adapter: LdapTabAdapter
    /**
     * Kept so that onStop can dispose the subscription made in onStart. Each start replaces it
     * with a new subscription.
     */
    private var loadingDisposable: Disposable? = null
    private var loading = false
    /**
     * Starts as true, so the description text, not an empty list, shows until the first event says
     * there is content (and once loading is false).
     */
    private var empty = true

    override fun getTitle(): String = ""

    override fun getPresenterClass() = LdapDirectoryTabPresenter::class.java

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = LdapDirectoryLayoutBinding.inflate(inflater)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = LdapTabAdapter(LdapContactNameFormatterHolder(BriaGraph.getCommonNameFormatterHolder()).getCurrent())
        binding.ldapDirectoryLayoutRecycler.layoutManager = PatchedLinearLayoutManager(activity)
        binding.ldapDirectoryLayoutRecycler.adapter = adapter
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
        // The values are moved to the main thread because the callback changes views.
        loadingDisposable = presenter.isLoadingProcessor.observeOn(AndroidSchedulers.mainThread()).subscribe {
            loading = it
            updateVisibility()
        }
    }

    override fun onStop(finishing: Boolean) {
        loadingDisposable?.dispose()
        presenter.unsubscribe(this)
        super.onStop(finishing)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type) {
            LdapDirectoryTabPresenter.Events.LIST_UPDATED -> {
                adapter.setData(presenter.data)
                // This reads the presenter's list, not the adapter's sorted copy. Sorting keeps
                // the size, so the two agree on emptiness.
                empty = presenter.data.items.isEmpty()
            }
            LdapDirectoryTabPresenter.Events.FIRE_EMPTY_RECYCLER_CONTENT -> empty = true
            LdapDirectoryTabPresenter.Events.FIRE_RECYCLER_CONTENT -> empty = false
        }
        updateVisibility()
    }

    /** Exactly one of progress, text or list shows; loading comes first. */
    private fun updateVisibility() {
        binding.ldapDirectoryScreenProgress.setVisible(loading)
        binding.ldapDirectoryScreenDesc.setVisible(!loading && empty)
        binding.ldapDirectoryLayoutRecycler.setVisible(!loading && !empty)
        // The text is read from presenter.errorDataString each time the description becomes
        // visible. It is therefore up to date whenever it shows.
        if (!loading && empty) binding.ldapDirectoryScreenDesc.text = presenter.errorDataString
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        // Messages from any screen other than the contact root screen are ignored.
        if (sender != EMainScreenList.CONTACT_ROOT_SCREEN) return
        message.getString(ContactRootScreen.SEARCH_VALUE_KEY)?.let { presenter.searchText = it }
        // A message may carry both keys. The search text is applied first, and the close key then
        // clears all search data.
        if (message.containsKey(ContactRootScreen.SEARCH_CLOSE_KEY)) presenter.clearAllSearchData()
    }
}
