/*
 * Keeps the LDAP directory tab's list and search state in step with the network, the search
 * settings and the directory module held in BriaGraph. Setting searchText takes one path: clear
 * when every LDAP filter setting is off, show empty content when offline, filter the module's
 * cached entries locally in automatic-search mode, or send the query to the server otherwise.
 * onCreate subscribes to network events and directory updates on the main thread, and onDestroy
 * disposes both. Every assignment to data fires LIST_UPDATED, so the view redraws after each list
 * change.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.Log
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.processors.FlowableProcessor
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class LdapDirectoryTabPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum { LIST_UPDATED, FIRE_EMPTY_RECYCLER_CONTENT, FIRE_RECYCLER_CONTENT }

    val adapterState = LdapTabAdapter.AdapterState(null)
    private var networkDisposable: Disposable? = null
    private var directoryDisposable: Disposable? = null

    /**
     * The processor is read from the module on each access, and the access throws if ldapModule is
     * null.
     */
    val isLoadingProcessor: FlowableProcessor<Boolean>
        get() = BriaGraph.ldapModule!!.isSearchProcess

    var searchText = ""
        set(value)  {
            field = value
            //all filters disabled LDAP neednot search
            val isAllLdapFilterDisabled = BriaGraph.ldapModule?.getLdapFilterList()?.filter { BriaGraph.getSettings().getBool(it) }?.size == 0
            if (isAllLdapFilterDisabled) {
                Log.i("LdapTabPresenter", "all filters are disabled, so not start searching directory")
                clearAllSearchData()
                return
            }

            if(!BriaGraph.networkStateReceiver.activeNetworkEvent.hasNetwork)
            {
                // When offline, only the empty-content event fires, and data and the text stay as
                // they are.
                firePresenterEvent(Events.FIRE_EMPTY_RECYCLER_CONTENT)
                return
            }

            if(BriaGraph.ldapModule!!.isAutomaticallyStartSearch) {
                val cachedData = BriaGraph.ldapModule?.filteredCachedData(value) ?: listOf()
                if (cachedData.isEmpty()) {
                    // The empty list is still assigned so that LIST_UPDATED fires before the
                    // empty-content event.
                    data = LdapTabAdapter.ListData.Unfiltered(cachedData)
                    firePresenterEvent(Events.FIRE_EMPTY_RECYCLER_CONTENT)
                    return
                }
                // Automatic mode sends no server query. It wraps the cached entries with the query
                // tokens and a QueryFilter built from the brand tint colour.
                val queryTokens = QueryFilter.getQueryTokens(searchText)
                val filter = QueryFilter(BriaGraph.getBranding().colorBrandTint)
                data = LdapTabAdapter.ListData.Filtered(cachedData, filter, queryTokens)
                return
            } else {
                // Repeating the last server query while results are shown sends nothing and only
                // clears the loading flag. With an empty list, the same query is sent again.
                if (value == BriaGraph.ldapModule?.lastSearchedQuery() && data.items.isNotEmpty()) {
                    BriaGraph.ldapModule?.setDataLoading(false)
                    return
                }
                BriaGraph.ldapModule?.startQueryToServer(value)
                // This fires without a change to data, because server results arrive later through
                // directoryObservable.
                firePresenterEvent(Events.LIST_UPDATED)
            }
        }

    override fun onCreate() {
        super.onCreate()

        networkDisposable?.dispose()
        // The earlier subscriptions are disposed first so a repeated onCreate does not leave two
        // listeners.
        networkDisposable = BriaGraph.networkStateReceiver.networkEventFlowable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                onNext = {
                    if(it.hasNetwork){
                        // When the network comes back in automatic mode, the module reconnects
                        // after a 1500 delay only if the unfiltered cache is empty. Otherwise it
                        // shows the content and reapplies the last query through the searchText
                        // setter. Manual mode always reconnects after 2500.
                        if(BriaGraph.ldapModule!!.isAutomaticallyStartSearch){
                            if(BriaGraph.ldapModule!!.filteredCachedData("").isEmpty()){
                                BriaGraph.ldapModule?.connect(delay = 1500)
                            }else{
                                firePresenterEvent(Events.FIRE_RECYCLER_CONTENT)
                                searchText = BriaGraph.ldapModule!!.lastSearchedQuery()
                            }
                        }else{
                            BriaGraph.ldapModule?.connect(delay = 2500)
                        }
                    }else{
                        // On network loss, automatic mode keeps its cache and shows empty content,
                        // while manual mode disconnects and clears the module's collections.
                        if (BriaGraph.ldapModule!!.isAutomaticallyStartSearch) {
                            firePresenterEvent(Events.FIRE_EMPTY_RECYCLER_CONTENT)
                        } else {
                            BriaGraph.ldapModule?.disconnect()
                            BriaGraph.ldapModule?.clearAllCollections()
                        }
                    }
                },
                onError = {},
                onComplete = {})

        directoryDisposable?.dispose()
        // The emitted value is not used. Each emission rereads directoryList() and rebuilds data,
        // filtered by the current searchText when that text is not empty.
        directoryDisposable = BriaGraph.ldapModule!!.directoryObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                onNext = {
                    val directoryList = BriaGraph.ldapModule?.directoryList() ?: listOf()
                    data = if(searchText.isEmpty())LdapTabAdapter.ListData.Unfiltered(directoryList)
                    else{
                        val queryTokens = QueryFilter.getQueryTokens(searchText)
                        val filter = QueryFilter(BriaGraph.getBranding().colorBrandTint)
                        LdapTabAdapter.ListData.Filtered(directoryList, filter, queryTokens)
                    }
                },
                onError = {},
                onComplete = {})
    }

    override fun onDestroy() {
        super.onDestroy()
        networkDisposable?.dispose()
        directoryDisposable?.dispose()
    }

    /**
     * The setter is private, so only this presenter replaces the list, and each replacement
     * notifies the view.
     */
    var data: LdapTabAdapter.ListData = LdapTabAdapter.ListData.Unfiltered(emptyList())
        private set(value) {
            field = value
            firePresenterEvent(Events.LIST_UPDATED)
        }

    /**
     * The value from the module is resolved through getString on every read.
     */
    val errorDataString: String
        get() = getString(BriaGraph.ldapModule!!.getErrorDataString())


    fun clearAllSearchData() {
        // An empty text is left alone: setting it again would re-enter the setter, which comes back
        // here while every filter is off.
        if (BriaGraph.ldapModule!!.isAutomaticallyStartSearch) {
            if (searchText.isNotEmpty()) this.searchText = ""
        } else
            BriaGraph.ldapModule?.clearAllCollections()
    }

    /**
     * This passes no delay argument, unlike the delayed reconnects made on network events.
     */
    fun connect() {
        BriaGraph.ldapModule!!.connect()
    }
}
