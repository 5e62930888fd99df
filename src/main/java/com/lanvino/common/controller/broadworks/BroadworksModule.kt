/*
 * Keeps a local copy of a user's call-service settings and enterprise directory and keeps it in
 * step with a remote server reached through BroadWorksConnectionManager. Building the module
 * attaches an account observer and starts a full fetch. When the chosen SIP account registers, its
 * credentials are copied into the account data and everything is fetched again. A fetch clears the
 * cache, loads the list of available services and, only if that list is non-empty, starts the
 * per-service load on an RxJava io thread and the paged directory load in a coroutine. Push and
 * location methods replace the cached value at once and send the change from a coroutine, reading
 * the user name, password and server again on each call.
 */
package com.lanvino.common.controller.broadworks

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlActions
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.license.EBaseLicenseType
import com.lanvino.common.controller.license.LicenseUtil
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.util.Log
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.BroadworksContact
import com.lanvino.common.util.broadworks.`object`.CallForwardingAlways
import com.lanvino.common.util.broadworks.`object`.CallForwardingBusy
import com.lanvino.common.util.broadworks.`object`.CallForwardingNoAnswer
import com.lanvino.common.util.broadworks.`object`.DoNotDisturb
import com.lanvino.common.util.broadworks.`object`.Enterprise
import com.lanvino.common.util.broadworks.`object`.Location
import com.lanvino.common.util.broadworks.`object`.RemoteOffice
import com.lanvino.common.util.broadworks.`object`.Service
import com.lanvino.common.util.broadworks.`object`.SimultaneousRingPersonal
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Building an instance has side effects: init attaches the observer to accounts and may launch a
 * fetch on scope straight away.
 */
class BroadworksModule(
    private val settings: ISettings<ESetting>,
    private val context: Context,
    private val accounts: IAccounts,
    private val billingCtrl: IBillingCtrlActions,
    internal val toaster: Toaster,
    private val networkStateReceiver: NetworkStateReceiver,
    private val scope: CoroutineScope,
) {
    /**
     * Set inside the io callable of fetchBWServiceManagement and cleared in its doOnSuccess; while
     * it is true, further calls to that method return without loading.
     */
    var isProgressBWServiceManagement = false
    /**
     * Filled by fetchAvailableServices; isServiceSupported matches names in it, and while it is
     * empty neither the per-service load nor the directory load runs.
     */
    var availableServicesManagement: ArrayList<Service> = ArrayList<Service>()
    /**
     * Each of these cached objects is null after clearAll, and stays null when its service is
     * absent from availableServicesManagement.
     */
    var broadWorksAnywhere: BroadWorksAnywhere? = null
    var callForwardingAlways: CallForwardingAlways? = null
    var callForwardingBusy: CallForwardingBusy? = null
    var callForwardingNoAnswer: CallForwardingNoAnswer? = null
    var dnd: DoNotDisturb? = null
    var remoteOffice: RemoteOffice? = null
    var simultaneousRingPersonal: SimultaneousRingPersonal? = null
    /**
     * Swapped for new contents only after every directory page has loaded, so a failed reload
     * leaves the previous directory in place.
     */
    private val directoryDataList = ArrayList<BroadworksContact>()

    private val accountsStateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {
            // Only a SIP account that reaches Registered while the feature is fully enabled is
            // handled; other states and account types are ignored.
            if (account.type === EAccountType.Sip && state === ERegistrationState.Registered
                && isBroadworksFullEnabled()
            ) {
                try {
                    // With no stored and no primary account, the !! throws and the catch below
                    // only logs the message.
                    val bwAccount = getBWAccount()!!
                    // Registration of any other SIP account does not trigger a fetch.
                    if (account.id == bwAccount.id) {
                        var userName =
                            settings.getStr(ESetting.BroadWorksXsiUsername)
                        var password =
                            settings.getStr(ESetting.BroadWorksXsiPassword)
                        // TextUtils.isEmpty treats null and "" alike, so a missing XSI user name
                        // or password falls back to the provisioning value.
                        if (TextUtils.isEmpty(userName)) {
                            userName =
                                settings.getStr(ESetting.ProvisioningUsername)
                        }
                        if (TextUtils.isEmpty(password)) {
                            password =
                                settings.getStr(ESetting.ProvisioningPassword)
                        }
                        // Both values are written to the account before fetching, because
                        // getBWUserName and getBWPassword read them from the account, not from
                        // settings.
                        if (userName != null && password != null) {
                            val tr: AccountData.Transaction =
                                bwAccount.getData().transaction
                            tr.set(EAccountSetting.BwUserName, userName)
                            tr.set(EAccountSetting.BwPassword, password)
                            accounts.updateAccount(bwAccount, tr)
                            fetchAllBroadworksData()
                        }
                    }
                } catch (e: Exception) {
                    Log.i(TAG, e.message)
                }
            }
        }

        // Channel-level state changes are not used by this module.
        override fun onChannelStateChanged(
            account: Account,
            channel: AbstractRegistrationManager.RegistrationChannelId,
            state: IRegistrationChannelState
        ) {
        }
    }

    /**
     * Linear scan with a case-insensitive match; the first matching contact wins.
     */
    fun getBWContactByUniqueIdentifier(id: String?): BroadworksContact? {
        Log.i(TAG, "getBWContactByID $id")
        for (contact in directoryDataList) {
            if (contact.uniqueIdentifier().equals(id, true)) {
                return contact
            }
        }
        return null
    }

    /**
     * Kotlin runs initialisers in declaration order, so accountsStateObserver and
     * directoryDataList already exist when this block runs.
     */
    init {
        accounts.attachStateObserver(accountsStateObserver)
        fetchAllBroadworksData()
    }

    /**
     * All three must hold: FeatureBroadWorks, BroadWorksEnabled and an entitlement, which is a
     * free or trial base licence, FeatureAutoBuyBW, or a purchased BroadWorksFeature item; for
     * example, a paid licence without the purchase or auto-buy flag gives false.
     */
    fun isBroadworksFullEnabled(): Boolean {
        return (settings.getBool(ESetting.FeatureBroadWorks)
                && settings.getBool(ESetting.BroadWorksEnabled)
                && (LicenseUtil.getAppBaseLicenseType(context)
                === EBaseLicenseType.eFree
                || LicenseUtil.getAppBaseLicenseType(context)
                === EBaseLicenseType.eTrial
                || settings.getBool(ESetting.FeatureAutoBuyBW)
                || billingCtrl.isPurchased(EBillingItem.BroadWorksFeature)))
    }
    /**
     * When the feature is off, nothing is cleared, so the cache keeps whatever it held before.
     */
    fun fetchAllBroadworksData() {
        if (isBroadworksFullEnabled()) {
            // Cleared on the calling thread before the coroutine starts, so readers see empty
            // state until the new data arrives.
            clearAll()
            scope.launch {
                // Replaces the list object; services must be known first because both loads below
                // check this list.
                availableServicesManagement = fetchAvailableServices()
                if (availableServicesManagement.isEmpty()) return@launch
                fetchBWServiceManagement()
                fetchContactData()
                if (settings.getBool(ESetting.BroadWorksEnterpriseCallLog))
                    // Runs once the two loads above have been started, not once they finish,
                    // because both return as soon as their work is scheduled.
                    BriaGraph.callLogRepo.put(CallLogEntity())
            }
        }
    }

    /**
     * Credentials and server are read at call time; a missing account or setting is passed as "".
     */
    fun fetchAvailableServices()
    : ArrayList<Service> = BroadWorksConnectionManager.loadAvailableServices(getBWUserName(),
                                                                             getBWPassword(),
                                                                             getBWServer())

    /**
     * Need to fetch all pages of the Enterprise lookup.
     * 1. Call loadEnterprise with start=1
     * 2. modelEnterprise.getTotalAvailableRecords is total number records
     * 3. modelEnterprise.getStartIndex  + modelEnterprise.getNumberOfRecords is the next start parameter
     * 4. Call from 3, rinse,  repeat
     */
    fun fetchContactData() {
        if (!settings.getBool(ESetting.BroadWorksEnterpriseDirectoryEnabled)) {
            Log.i(TAG, "BWDirectory feature not enabled, so no fetching directory data")
            return
        }
        // Depends on fetchAvailableServices having run first; with no services, no directory
        // request is made.
        if (availableServicesManagement.isEmpty()) return
        scope.launch {
            // Returns null when a page fails to load, leaving the current directory untouched
            fun loadAllPages(): ArrayList<BroadworksContact>? {
                // Seeding the total at 2 above the start of 1 makes the loop run at least once;
                // the first response sets the real total.
                var startIndex = "1"
                var totalAvailableRecords = "2"
                val dataList = ArrayList<BroadworksContact>()
                // Example with 250 records and pages of 100: the start index goes 1, 101, 201,
                // then 201 + 50 = 251, which exceeds 250 and ends the loop after three requests.
                while (startIndex.toInt() <= totalAvailableRecords.toInt()) {
                    val modelEnterprise: Enterprise =
                        BroadWorksConnectionManager.loadEnterprise(
                            getBWUserName(),
                            getBWPassword(),
                            getBWServer(),
                            startIndex.toInt(),
                            100
                        )
                            ?: return null
                    // The next start index is taken from the server's reported start and count,
                    // not from the requested page size.
                    startIndex =
                        (modelEnterprise.startIndex + modelEnterprise.numberOfRecords).toString()
                    totalAvailableRecords =
                        modelEnterprise.totalAvailableRecords.toString()
                    dataList.addAll(BroadWorksObjectConversion.toDataObjects(modelEnterprise))
                }
                return dataList
            }

            val loadedData = loadAllPages() ?: return@launch
            // Cleared and refilled in place, so callers holding the list returned by
            // getDirectoryDataList see the new contents.
            directoryDataList.clear()
            directoryDataList.addAll(loadedData)
        }
    }

    /**
     * Each guard returns silently; no message is shown when the load is skipped.
     */
    fun fetchBWServiceManagement() {
        if (!isBroadworksFullEnabled()) {
            return
        }
        if (!networkStateReceiver.activeNetworkEvent.hasNetwork) {
            return
        }
        if (availableServicesManagement.isEmpty()) {
            return
        }
        if (isProgressBWServiceManagement) {
            return
        }
        // The callable runs on Schedulers.io(); each load runs only when its service name is
        // listed, so unlisted services keep their current cached value.
        Single.fromCallable {
            isProgressBWServiceManagement = true
            // These names are compared with Service.name without regard to case, so they must
            // match the server's service names apart from letter case.
            if (isServiceSupported("BroadWorks Anywhere")) {
                broadWorksAnywhere = BroadWorksConnectionManager.loadBroadWorksAnywhere(
                    getBWUserName(),
                    getBWPassword(),
                    getBWServer()
                )
            }
            if (isServiceSupported("Call Forwarding Always")) {
                callForwardingAlways =
                    BroadWorksConnectionManager.loadCallForwardingAlways(
                        getBWUserName(),
                        getBWPassword(),
                        getBWServer()
                    )
            }
            if (isServiceSupported("Call Forwarding Busy")) {
                callForwardingBusy =
                    BroadWorksConnectionManager.loadCallForwardingBusy(
                        getBWUserName(),
                        getBWPassword(),
                        getBWServer()
                    )
            }
            if (isServiceSupported("Call Forwarding No Answer")) {
                callForwardingNoAnswer =
                    BroadWorksConnectionManager.loadCallForwardingNoAnswer(
                        getBWUserName(),
                        getBWPassword(),
                        getBWServer()
                    )
            }
            if (isServiceSupported("Do Not Disturb")) {
                dnd =
                    BroadWorksConnectionManager.loadDoNotDisturb(getBWUserName(), getBWPassword(), getBWServer())
            }
            if (isServiceSupported("Remote Office")) {
                remoteOffice =
                    BroadWorksConnectionManager.loadRemoteOffice(getBWUserName(), getBWPassword(), getBWServer())
            }
            if (isServiceSupported("Simultaneous Ring Personal")) {
                simultaneousRingPersonal =
                    BroadWorksConnectionManager.loadSimultaneousRingPersonal(
                        getBWUserName(),
                        getBWPassword(),
                        getBWServer()
                    )
            }
        }.subscribeOn(Schedulers.io())
            .doOnSuccess {
                // Runs only when the callable completes without throwing.
                isProgressBWServiceManagement = false
            }
            .subscribe()
    }

    /**
     * The local value is set before the server call, so readers see the new value at once. The
     * coroutine sends newItem.
     */
    fun pushBroadWorksAnywhere(newItem: BroadWorksAnywhere) {
        broadWorksAnywhere = newItem
        scope.launch {
            // The result of this call is not read, so no message is shown from here.
            BroadWorksConnectionManager.setBroadWorksAnywhere(
                newItem,
                getBWUserName(),
                getBWPassword(),
                getBWServer()
            )
        }
    }

    /**
     * The caller supplies the updated object, which replaces the cache before the server call;
     * only location.phoneNumber identifies the entry to delete.
     */
    fun deleteBWBroadWorksAnywhereLocation(
        location: Location,
        newBroadworksAnywhere: BroadWorksAnywhere
    ) {
        broadWorksAnywhere = newBroadworksAnywhere
        scope.launch {
            val data = BroadWorksConnectionManager.deleteBroadWorksAnywhereLocation(
                getBWUserName(),
                getBWPassword(),
                getBWServer(),
                location.phoneNumber
            )
            // On failure the response body is shown as a long toast; the cached object is not put
            // back.
            if (!data.resultOK) {
                toaster.toastLongWhenInBackgroundOrForeground(data.body)
            }
        }
    }

    /**
     * Same pattern as the delete: cache first, then the location and newNumber are sent together,
     * with the response body toasted on failure.
     */
    fun setBroadWorksAnywhereLocation(
        broadWorksAnywhereLocation: BroadWorksAnywhereLocation,
        newNumber: String,
        newBroadworksAnywhere: BroadWorksAnywhere
    ) {
        broadWorksAnywhere = newBroadworksAnywhere
        scope.launch {
            val data = BroadWorksConnectionManager.setBroadWorksAnywhereLocation(
                broadWorksAnywhereLocation,
                getBWUserName(),
                getBWPassword(),
                getBWServer(),
                newNumber
            )
            if (!data.resultOK) {
                toaster.toastLongWhenInBackgroundOrForeground(data.body)
            }
        }
    }

    /**
     * The location may be null and is passed to the connection manager as is.
     */
    fun createBWBroadWorksAnywhereLocation(
        broadWorksAnywhereLocation: BroadWorksAnywhereLocation?,
        newBroadworksAnywhere: BroadWorksAnywhere
    ) {
        broadWorksAnywhere = newBroadworksAnywhere
        scope.launch {
            val data = BroadWorksConnectionManager.createBroadWorksAnywhereLocation(
                broadWorksAnywhereLocation,
                getBWUserName(),
                getBWPassword(),
                getBWServer()
            )
            if (!data.resultOK) {
                toaster.toastLongWhenInBackgroundOrForeground(data.body)
            }
        }
    }

    /**
     * Cache first, then send; the coroutine sends the newItem argument, so a later push that
     * replaces the field does not change what this call sends.
     */
    fun pushCallForwardingAlways(newItem: CallForwardingAlways) {
        callForwardingAlways = newItem
        scope.launch {
            BroadWorksConnectionManager.setCallForwardingAlways(
                newItem,
                getBWUserName(),
                getBWPassword(),
                getBWServer()
            )
        }
    }

    /**
     * Same cache-then-send order as pushCallForwardingAlways.
     */
    fun pushCallForwardingBusy(newItem: CallForwardingBusy) {
        callForwardingBusy = newItem
        scope.launch {
            BroadWorksConnectionManager.setCallForwardingBusy(
                newItem,
                getBWUserName(),
                getBWPassword(),
                getBWServer()
            )
        }
    }

    /**
     * Same cache-then-send order; the server response is not read.
     */
    fun pushCallForwardingNoAnswer(newItem: CallForwardingNoAnswer) {
        callForwardingNoAnswer = newItem
        scope.launch {
            BroadWorksConnectionManager.setCallForwardingNoAnswer(
                newItem,
                getBWUserName(),
                getBWPassword(),
                getBWServer()
            )
        }
    }

    /**
     * Cached before the request, so a read of dnd right after this call returns newItem.
     */
    fun pushDnd(newItem: DoNotDisturb) {
        dnd = newItem
        scope.launch {
            BroadWorksConnectionManager.setDoNotDisturb(
                newItem,
                getBWUserName(),
                getBWPassword(),
                getBWServer()
            )
        }
    }

    /**
     * Same cache-then-send order as the other push methods.
     */
    fun pushRemoteOffice(newItem: RemoteOffice) {
        remoteOffice = newItem
        scope.launch {
            BroadWorksConnectionManager.setRemoteOffice(
                newItem,
                getBWUserName(),
                getBWPassword(),
                getBWServer()
            )
        }
    }

    /**
     * Same cache-then-send order as the other push methods.
     */
    fun pushSimultaneousRingPersonal(newItem: SimultaneousRingPersonal) {
        simultaneousRingPersonal = newItem
        scope.launch {
            BroadWorksConnectionManager.setSimultaneousRingPersonal(
                newItem,
                getBWUserName(),
                getBWPassword(),
                getBWServer()
            )
        }
    }

    /**
     * Nothing is cached here; only a failed response produces a long toast with its body.
     */
    fun callEnterpriseNumber(phoneNumber: String) {
        scope.launch {
            val data = BroadWorksConnectionManager.callEnterpriseNumber(
                phoneNumber,
                getBWUserName(),
                getBWPassword(),
                getBWServer()
            )
            if (!data.resultOK) {
                toaster.toastLongWhenInBackgroundOrForeground(data.body)
            }
        }
    }

    /**
     * An empty query returns the cached list itself rather than a copy; any other query builds a
     * new list.
     */
    fun getDirectoryDataList(query: String = ""): ArrayList<BroadworksContact> {
        if (query.length == 0) {
            return directoryDataList
        }
        val filteredDirectoryDataList = ArrayList<BroadworksContact>()
        // Case-insensitive substring match on first name, last name, extension, number and mobile
        // number; the else-if chain adds each contact at most once, so the query "12" matches an
        // extension of "1234".
        for (contact in directoryDataList) {
            if (contact.firstName.contains(query, true)) {
                filteredDirectoryDataList.add(contact)
            } else if (contact.lastName.contains(query, true)) {
                filteredDirectoryDataList.add(contact)
            } else if (contact.extension.contains(query, true)) {
                filteredDirectoryDataList.add(contact)
            } else if (contact.number.contains(query, true)) {
                filteredDirectoryDataList.add(contact)
            } else if (contact.mobileNumber.contains(query, true)) {
                filteredDirectoryDataList.add(contact)
            }
        }
        return filteredDirectoryDataList
    }

    /**
     * When the stored id matches no account, the primary account is used and its id is
     * saved for later lookups. If there is no primary account, "" is stored and null returned.
     */
    fun getBWAccount(): Account? = accounts.getAccount(settings.getStr(ESetting.BroadWorksAccountId)) ?: run {
            val sipAccount = accounts.getPrimaryAccount()
            settings.set(ESetting.BroadWorksAccountId, sipAccount?.id ?: "")
            sipAccount
        }

    /**
     * getBWAccount may run up to three times here, and each time it misses it writes
     * BroadWorksAccountId again; null or empty values give "".
     */
    fun getBWUserName(): String {
        if (getBWAccount() == null) return ""
        val bwAccount = getBWAccount()!!
        return if (TextUtils.isEmpty(bwAccount.getStr(EAccountSetting.BwUserName))) {
            ""
        } else {
            getBWAccount()!!.getStr(EAccountSetting.BwUserName)!!
        }
    }

    /**
     * Same lookup as getBWUserName, applied to BwPassword.
     */
    fun getBWPassword(): String {
        if (getBWAccount() == null) return ""
        val bwAccount = getBWAccount()!!
        return if (TextUtils.isEmpty(bwAccount.getStr(EAccountSetting.BwPassword))) {
            ""
        } else {
            getBWAccount()!!.getStr(EAccountSetting.BwPassword)!!
        }
    }

    /**
     * The server comes from global settings rather than the account, and null or empty gives "".
     */
    fun getBWServer(): String {
        return if (TextUtils.isEmpty(settings.getStr(ESetting.BroadWorksXsiServer))) {
            ""
        } else {
            settings.getStr(ESetting.BroadWorksXsiServer)!!
        }
    }

    /**
     * Exact name match without regard to case; the loop stops at the first hit.
     */
    fun isServiceSupported(serviceName: String): Boolean {
        var supported: Boolean = false
        for (service in availableServicesManagement) {
            if (service.name.equals(serviceName, true)) {
                supported = true
                break
            }
        }
        return supported
    }

    /**
     * The service list and the directory are cleared in place, so existing references to them also
     * become empty.
     */
    fun clearAll() {
        directoryDataList.clear()
        availableServicesManagement.clear()
        callForwardingAlways = null
        callForwardingBusy = null
        callForwardingNoAnswer = null
        dnd = null
        remoteOffice = null
        simultaneousRingPersonal = null
        broadWorksAnywhere = null
    }

    companion object {
        private const val TAG = "BroadworksModule"
    }
}
