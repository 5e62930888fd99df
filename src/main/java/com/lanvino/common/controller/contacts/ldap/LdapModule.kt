/*
 * Runs directory searches against an LDAP server through the SIP SDK client and caches the results
 * in the settings store. Each emission from the SIP stack manager creates a client and attaches
 * the handler. connect() applies the server settings and connects, and the Connected callback then
 * sends the query. Results or a no-results error are written to the LdapDirectoryList setting.
 * directoryListUpdated() then ends the loading flag, signals subscribers and disconnects, so the
 * next search starts by reconnecting. The connection state, the client handle and the last query
 * are shared between the public calls and the SDK callbacks.
 */
package com.lanvino.common.controller.contacts.ldap

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.counterpath.sdk.SipLdapApi
import com.counterpath.sdk.handler.SipLdapHandler
import com.counterpath.sdk.pb.Ldap
import io.reactivex.Observable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.subjects.PublishSubject
import java.util.EnumSet

/**
 * Construction subscribes to the stack manager and registers the settings observer; destroy()
 * releases both the subscription and the SDK handler.
 */
class LdapModule(private val settings: Settings) {

    private var mApi: SipLdapApi? = null
    /**
     * Stays 0 until the first stack manager emission reaches initLdapApi. Until then, every SDK
     * call passes handle 0.
     */
    private var mLdapHandle: Int = 0
    /**
     * Counts the filters that addLdapFilterIfEnabled appended during the current
     * startQueryToServer call. It is reset before each query is built.
     */
    private var mTotalFilters: Int = 0
    /**
     * Only onStateChanged updates this. connect() and disconnect() use it as a guard, and
     * startQueryToServer uses it to choose between connecting and searching.
     */
    private var mCurrentState: Ldap.LdapState = Ldap.LdapState.Disconnected
    /**
     * Holds the most recent error until another onError or a failed applyDataSettings replaces it.
     * getErrorDataString turns it into a message resource.
     */
    private var mCurrentErrorType: Ldap.LdapErrorType = Ldap.LdapErrorType.NoError

    /**
     * Loading flag for the UI. A BehaviorProcessor replays the latest value to new subscribers,
     * and toSerialized lets SDK callbacks and UI calls emit without overlapping.
     */
    val isSearchProcess = BehaviorProcessor.create<Boolean>().toSerialized()
    /**
     * Carries only an "updated" signal with no payload and no replay. Subscribers read the data
     * again through directoryList().
     */
    private val directoryListObservable = PublishSubject.create<GenericSignal>().toSerialized()
    val directoryObservable: Observable<GenericSignal> get() = directoryListObservable.hide()

    /**
     * Used as the needle when searches start automatically. Because it contains '*',
     * addLdapFilterIfEnabled closes it with ")" only, which gives presence filters such as (cn=*).
     */
    val WILD_CARD = "*"
    /**
     * Reused as the query after a reconnect when search is on demand. It is set by
     * startQueryToServer and filteredCachedData, and cleared when every filter is switched off.
     */
    private var lastSearchedQuery = ""

    private val listOfLdapFilters = listOf(
            ESetting.LdapFilterDisplayName, ESetting.LdapFilterFirstName, ESetting.LdapFilterLastName,
            ESetting.LdapFilterSoftphone, ESetting.LdapFilterJobTitle, ESetting.LdapFilterDepartment,
            ESetting.LdapFilterCity, ESetting.LdapFilterWorkPhone, ESetting.LdapFilterOfficePhone,
            ESetting.LdapFilterHomePhone, ESetting.LdapFilterMobilePhone,
            ESetting.LdapFilterEmail, ESetting.LdapFilterJabber)
    /**
     * Holds the same thirteen filter toggles as listOfLdapFilters, as an EnumSet for the observer
     * registration in init.
     */
    private val observedSettings = EnumSet.of(ESetting.LdapFilterDisplayName, ESetting.LdapFilterFirstName, ESetting.LdapFilterLastName,
            ESetting.LdapFilterSoftphone, ESetting.LdapFilterJobTitle, ESetting.LdapFilterDepartment, ESetting.LdapFilterCity,
            ESetting.LdapFilterWorkPhone, ESetting.LdapFilterOfficePhone, ESetting.LdapFilterHomePhone,
            ESetting.LdapFilterMobilePhone, ESetting.LdapFilterEmail, ESetting.LdapFilterJabber)

    /**
     * True when the on-demand setting is off.
     */
    val isAutomaticallyStartSearch get() = !settings.getBool(ESetting.LdapSearchOnDemand)

    private val mHandlerSipLdapHandler = object : SipLdapHandler.SipLdapHandlerAdapter() {

        // Converts every entry of the event into an LdapDirectoryItem, sorts the batch and stores
        // it as the whole cached list, replacing the earlier results.
        override fun onLdapData(api: SipLdapApi?, evt: Ldap.onLdapDataEvent) {
            Log.i(TAG, "onLdapData")
            val list = mutableListOf<LdapDirectoryItem>()
            for (receivedItem in evt.dataEntry) {
                Log.i(TAG, "============ LDAP DATA  =============== ")
                Log.i(TAG, "onStateChanged: DisplayName = " + receivedItem.displayName)
                Log.i(TAG, "onStateChanged: FirstName = " + receivedItem.firstName)
                Log.i(TAG, "onStateChanged: LastName = " + receivedItem.lastName)
                Log.i(TAG, "onStateChanged: Softphone = " + receivedItem.softphone)
                Log.i(TAG, "onStateChanged: JobTitle = " + receivedItem.jobTitle)
                Log.i(TAG, "onStateChanged: Department = " + receivedItem.department)
                Log.i(TAG, "onStateChanged: City = " + receivedItem.city)
                Log.i(TAG, "onStateChanged: WorkPhone = " + receivedItem.workPhone)
                Log.i(TAG, "onStateChanged: OfficePhone = " + receivedItem.officePhone)
                Log.i(TAG, "onStateChanged: HomePhone = " + receivedItem.homePhone)
                Log.i(TAG, "onStateChanged: MobilePhone = " + receivedItem.mobilePhone)
                Log.i(TAG, "onStateChanged: Email = " + receivedItem.email)
                Log.i(TAG, "onStateChanged: Jabber = " + receivedItem.jabber)

                val firstName = receivedItem.firstName
                val lastName = receivedItem.lastName
                val userId = receivedItem.displayName
                val contact = LdapDirectoryItem(userId, firstName, lastName).apply {
                    mobile = receivedItem.mobilePhone
                    // The mobile number is always copied. The other fields are copied only when
                    // non-empty, so an empty server value leaves the item's own value in place.
                    if (receivedItem.email.isNotEmpty()) emailAddress = receivedItem.email
                    if (receivedItem.officePhone.isNotEmpty()) officePhoneNumber = receivedItem.officePhone
                    if (receivedItem.workPhone.isNotEmpty()) businessPhoneNumber = receivedItem.workPhone
                    if (receivedItem.homePhone.isNotEmpty()) homePhoneNumber = receivedItem.homePhone
                    if (receivedItem.softphone.isNotEmpty()) softphone = receivedItem.softphone
                    if (receivedItem.department.isNotEmpty()) department = receivedItem.department
                    if (receivedItem.jabber.isNotEmpty()) jabber = receivedItem.jabber
                    if (receivedItem.jobTitle.isNotEmpty()) jobTitle = receivedItem.jobTitle
                    if (receivedItem.city.isNotEmpty()) city = receivedItem.city
                }
                list.add(contact)
            }
            if (list.size > 1) {
                // Sorting by uniqueIdentifier gives a stable alphabetical cache, so
                // getContact(nickname) returns the first match in that order.
                list.sortBy { it.uniqueIdentifier() }
            }
            // Storing the list in settings is what directoryList() reads back.
            // directoryListUpdated() then clears loading and disconnects.
            settings.set(ESetting.LdapDirectoryList, list)
            directoryListUpdated()
        }

        // Only the Connected state triggers work. This is where a query deferred by
        // startQueryToServer while disconnected is finally sent.
        override fun onStateChanged(api: SipLdapApi?, evt: Ldap.onStateChangedEvent) {
            Log.i(TAG, "onStateChanged state = " + evt.ldapState)
            mCurrentState = evt.ldapState
            if (mCurrentState == Ldap.LdapState.Connected) {
                if (isAutomaticallyStartSearch) {
                    startQueryToServer(WILD_CARD)
                } else {
                    // In on-demand mode with no previous query, lastSearchedQuery is "".
                    // startQueryToServer("") then clears the cache, and that also disconnects
                    // through directoryListUpdated.
                    startQueryToServer(lastSearchedQuery)
                }
            }
        }

        override fun onError(api: SipLdapApi?, evt: Ldap.onErrorEvent) {
            mCurrentErrorType = evt.errorType
            Log.i(TAG, "onErrorMessage= " + evt.errorText)
            Log.i(TAG, "onErrorType= " + mCurrentErrorType)
            // Every error ends the loading state. A connection or search error disconnects only if
            // the state is still Connected. No results clears the cache, which also disconnects
            // through directoryListUpdated.
            isSearchProcess.onNext(false)
            if (mCurrentErrorType == Ldap.LdapErrorType.LdapConnectionError || mCurrentErrorType == Ldap.LdapErrorType.LdapSearchError) {
                disconnect()
            } else if (mCurrentErrorType == Ldap.LdapErrorType.LdapNoResults) {
                clearAllCollections()
            }
        }
    }

    /**
     * Acts only while LDAP is fully enabled. When every filter toggle is off, it forgets the last
     * query and empties the cache. While at least one filter is on, it does nothing.
     */
    private val settingsObserver = object : ISettingsObserver {
        override fun onSettingsChanged(changedSettings: Set<ESetting>) {
            if (isLdapFullEnabled()) {
                val ldapIsOn = listOfLdapFilters.filter { settings.getBool(it) }.isNotEmpty()
                if (!ldapIsOn) {
                    lastSearchedQuery = ""
                    clearAllCollections()
                }
            }

        }
    }

    private fun initLdapApi(sipStackManager: SipStackManager) {
        // Every stack manager emission creates a new client. mLdapHandle is replaced, and all
        // later calls use the newest handle; the handler moves from the previous API to the new one.
        mApi?.removeHandler(mHandlerSipLdapHandler)
        mApi = SipLdapApi.get(sipStackManager.sipPhone)
        mLdapHandle = mApi!!.CreateClient()
        mApi!!.addHandler(mHandlerSipLdapHandler)
    }

    /**
     * Sends Disconnect only from Connected; in any other state the call does nothing. The state
     * field itself changes only when the SDK reports it.
     */
    fun disconnect() {
        if (mCurrentState === Ldap.LdapState.Connected) {
            mApi?.Disconnect(mLdapHandle)
        }
    }

    /**
     * Acts only from Disconnected. The work is posted to the main looper after delay milliseconds,
     * so the server settings are read when the Runnable runs, not when connect() is called.
     */
    fun connect(delay: Long = 0) {
        if (mCurrentState === Ldap.LdapState.Disconnected) {
            Handler(Looper.getMainLooper()).postDelayed(Runnable {
                applyDataSettings()
                mApi?.Connect(mLdapHandle)
            }, delay)
        }
    }

    /**
     * Disconnects while the handler is still attached, then stops following stack manager
     * emissions, then detaches the handler.
     */
    fun destroy() {
        disconnect()
        mStackManagerDisposable.dispose()
        mApi?.removeHandler(mHandlerSipLdapHandler)
    }

    /**
     * Writing an empty list goes through directoryListUpdated. Clearing therefore also stops
     * loading, notifies subscribers and disconnects a connected client.
     */
    fun clearAllCollections() {
        settings.set(ESetting.LdapDirectoryList, mutableListOf<LdapDirectoryItem>())
        directoryListUpdated()
    }

    /**
     * Exhaustive over the error enum. NoError shares the no-results text, so callers get a message
     * resource even when no error has been recorded.
     */
    fun getErrorDataString(): Int {
        return when (mCurrentErrorType) {
            Ldap.LdapErrorType.LdapConnectionError -> R.string.tLdapConnectionError
            Ldap.LdapErrorType.LdapSearchError -> R.string.tLdapSearchError
            Ldap.LdapErrorType.LdapNoResults, Ldap.LdapErrorType.NoError -> R.string.tNoResults
        }
    }

    /**
     * Pushes the connection settings and then the attribute map to the current client handle. An
     * empty server setting records a connection error and returns before either is sent.
     */
    private fun applyDataSettings() {
        val clientSettings = Ldap.LdapClientSettings()

        var serverSetting = settings.getStr(ESetting.LdapServer)!!
        if (TextUtils.isEmpty(serverSetting)) {
            Log.e(TAG, "Bad ldap server setting")
            mCurrentErrorType = Ldap.LdapErrorType.LdapConnectionError
            return
        }
        // Unrecognised or missing encryption strings fall back to None. A missing certificate
        // strategy string falls back to Hard.
        var encSetting = when (settings.getStr(ESetting.LdapEncryption)) {
            "starttls" -> Ldap.LdapEncryption.Starttls
            "ldaps" -> Ldap.LdapEncryption.Ldaps
            else -> Ldap.LdapEncryption.None
        }
        val certStrategySetting = when (settings.getStr(ESetting.LdapCertStrategy)) {
            "demand" -> Ldap.LdapCertStrategy.Demand
            "hard" -> Ldap.LdapCertStrategy.Hard
            "allow" -> Ldap.LdapCertStrategy.Allow
            "never" -> Ldap.LdapCertStrategy.Never
            else -> Ldap.LdapCertStrategy.Hard
        }

        // The SSL flag upgrades only None to Ldaps; an explicit starttls value is left alone.
        if (encSetting == Ldap.LdapEncryption.None && settings.getBool(ESetting.LdapUseSSL)) {
            encSetting = Ldap.LdapEncryption.Ldaps
        }

        if (serverSetting.startsWith("ldap://")) {
            serverSetting = serverSetting.substring(7)
        } else if (serverSetting.startsWith("ldaps://")) {
            serverSetting = serverSetting.substring(8)
        }

        serverSetting = if (encSetting == Ldap.LdapEncryption.Ldaps)
            "ldaps://$serverSetting"
        else
            "ldap://$serverSetting"

        val userNameSetting = settings.getStr(ESetting.LdapUserName)
        val passwordSetting = settings.getStr(ESetting.LdapPassword)

        clientSettings.userName = userNameSetting
        clientSettings.password = passwordSetting
        clientSettings.serverUrl = serverSetting
        clientSettings.encryption = encSetting
        clientSettings.certStrategy = certStrategySetting
        clientSettings.connectionTimeout = 15
        mApi?.ApplySettings(mLdapHandle, clientSettings)

        // Each field takes the attribute name held in the matching setting, trimmed of control
        // characters and spaces. addLdapFilterIfEnabled reads the same settings to build query
        // terms. The `!!` throws if any of them is unset.
        val dataMap = Ldap.LdapDataMap()
        dataMap.displayName = settings.getStr(ESetting.DisplayName)!!.trim { it <= ' ' }
        dataMap.firstName = settings.getStr(ESetting.FirstName)!!.trim { it <= ' ' }
        dataMap.lastName = settings.getStr(ESetting.LastName)!!.trim { it <= ' ' }
        dataMap.mobilePhone = settings.getStr(ESetting.MobilePhone)!!.trim { it <= ' ' }
        dataMap.officePhone = settings.getStr(ESetting.OfficePhone)!!.trim { it <= ' ' }
        dataMap.email = settings.getStr(ESetting.Email)!!.trim { it <= ' ' }
        dataMap.workPhone = settings.getStr(ESetting.WorkPhone)!!.trim { it <= ' ' }
        dataMap.homePhone = settings.getStr(ESetting.HomePhone)!!.trim { it <= ' ' }
        dataMap.softphone = settings.getStr(ESetting.Softphone)!!.trim { it <= ' ' }
        dataMap.department = settings.getStr(ESetting.Department)!!.trim { it <= ' ' }
        dataMap.jabber = settings.getStr(ESetting.Jabber)!!.trim { it <= ' ' }
        dataMap.jobTitle = settings.getStr(ESetting.JobTitle)!!.trim { it <= ' ' }
        dataMap.city = settings.getStr(ESetting.City)!!.trim { it <= ' ' }

        mApi?.SetDataMap(mLdapHandle, dataMap)
    }

    /**
     * First collects contacts whose softphone or any sanitized phone number equals the caller's
     * number. A softphone containing '@' is compared with the full number; other softphones and
     * the phone numbers are compared with the number after removeDomain. Among the candidates, the
     * first whose "first last" name (or uniqueIdentifier when that name is blank) equals
     * displayName, ignoring case, is returned. When displayName is null or empty, the first
     * candidate wins. A number match with a different name gives null.
     */
    fun getContact(number: String, displayName: String?): LdapDirectoryItem? {
        val list = mutableListOf<LdapDirectoryItem>()
        val realNumber = SipAddressUtils.removeDomain(number)

        for (contact in directoryList()) {
            if ((if (contact.softphone.contains('@')) contact.softphone == number else contact.softphone == realNumber) ||
                    (Validator.getSanitizedPhoneNumber(contact.mobile) == realNumber) ||
                    (Validator.getSanitizedPhoneNumber(contact.homePhoneNumber) == realNumber) ||
                    (Validator.getSanitizedPhoneNumber(contact.businessPhoneNumber) == realNumber) ||
                    (Validator.getSanitizedPhoneNumber(contact.officePhoneNumber) == realNumber)) {
                list.add(contact)
            }
        }

        for (contact in list) {
            var name = "${contact.firstName} ${contact.lastName}".trim { it <= ' ' }
            if (TextUtils.isEmpty(name)) {
                name = contact.uniqueIdentifier()
            }
            if (!TextUtils.isEmpty(displayName) && displayName!!.equals(name, ignoreCase = true)) {
                return contact
            } else if (TextUtils.isEmpty(displayName)) {
                return contact
            }
        }
        return null
    }

    /**
     * Case-insensitive exact match on uniqueIdentifier. Since the cache is sorted, the
     * alphabetically first match is returned.
     */
    fun getContact(nickname: String): LdapDirectoryItem? {
        Log.d(TAG, "getContact $nickname")
        return directoryList().firstOrNull { it.uniqueIdentifier().equals(nickname, true) }
    }

    /**
     * Reads the cache written by onLdapData and clearAllCollections. The `!!` throws if the
     * setting holds no list.
     */
    fun directoryList(): List<LdapDirectoryItem> = settings.getList(ESetting.LdapDirectoryList, LdapDirectoryItem::class.java)!!

    fun getLdapFilterList() = listOfLdapFilters

    /**
     * Order matters: loading is cleared before subscribers are notified, and the client is
     * disconnected so the next query reconnects and re-applies the settings.
     */
    private fun directoryListUpdated() {
        isSearchProcess.onNext(false)
        directoryListObservable.onNext(GenericSignal)
        disconnect()
    }

    fun setDataLoading(b: Boolean) {
        isSearchProcess.onNext(b)
    }

    /**
     * An empty string clears the cache and never contacts the server. While Disconnected, the
     * query is only remembered and connect() is called; onStateChanged then re-enters this method
     * once Connected. Any other state sends the search immediately.
     */
    fun startQueryToServer(_searchString: String) {
        if (_searchString.isEmpty()) {
            clearAllCollections()
        } else {
            lastSearchedQuery = _searchString
            if (mCurrentState == Ldap.LdapState.Disconnected) {
                connect()
                Log.i(TAG, "Api is disconnected, trigger a reconnect")
            } else {
                isSearchProcess.onNext(true)
                Log.d(TAG, "setDirectorySearchString $_searchString")
                val searchRootDN = settings.getStr(ESetting.LdapRootDN)
                val searchBaseDN = settings.getStr(ESetting.LdapSearchBaseDN)!!

                // The base filter is accepted with or without surrounding parentheses. For
                // example, "(objectClass=person)" becomes "objectClass=person".
                var realDN: String? = removeParenthesesIfExists(searchBaseDN)

                if (TextUtils.isEmpty(realDN)) {
                    realDN = "objectClass=*"
                    Log.d(TAG, "searchBaseDN is not set, defaulting to $realDN")
                }

                val searchScope: Int = settings.getInt(ESetting.LdapSearchScope)

                Log.d(TAG, "scope setting is $searchScope")

                // Maps the stored integer 0 to 3 to a scope. Any other value throws
                // IllegalArgumentException out of this method.
                val realScope = when (searchScope) {
                    0 -> Ldap.LdapSearchScope.Base
                    1 -> Ldap.LdapSearchScope.OneLevel
                    2 -> Ldap.LdapSearchScope.SubTree
                    3 -> Ldap.LdapSearchScope.Children
                    else -> throw IllegalArgumentException("LdapSearchScope invalid = $searchScope")
                }

                val isDisplayNameHasOneSpace: Boolean
                val firstNamePart: String
                val lastNamePart: String
                val customSearchTerm: String

                // Splits at the first space and builds a reversed display-name term. For example,
                // "John Smith" gives "Smith* John", and "John Paul Smith" gives "Paul Smith*
                // John".
                if (_searchString.contains(" ")) {
                    isDisplayNameHasOneSpace = true
                    firstNamePart = _searchString.substring(0, _searchString.indexOf(" "))
                    lastNamePart = _searchString.substring(_searchString.indexOf(" ") + 1)
                    customSearchTerm = "$lastNamePart* $firstNamePart"
                } else {
                    isDisplayNameHasOneSpace = false
                    customSearchTerm = ""
                }

                mTotalFilters = 0
                var searchQuery: String? = ""

                // Each enabled filter adds one term. For example, with the display-name attribute
                // "cn" and the needle "jo", the term is "(cn=jo*)". The reversed term contains
                // '*', so it becomes "(cn=Smith* John)" with no extra wildcard.
                searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterDisplayName, ESetting.DisplayName, _searchString)

                if (isDisplayNameHasOneSpace) {
                    searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterDisplayName, ESetting.DisplayName, customSearchTerm)
                }

                searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterFirstName, ESetting.FirstName, _searchString)
                searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterLastName, ESetting.LastName, _searchString)
                searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterSoftphone, ESetting.Softphone, _searchString)
                searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterJobTitle, ESetting.JobTitle, _searchString)
                searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterDepartment, ESetting.Department, _searchString)
                searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterCity, ESetting.City, _searchString)
                searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterWorkPhone, ESetting.WorkPhone, _searchString)
                searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterOfficePhone, ESetting.OfficePhone, _searchString)
                searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterHomePhone, ESetting.HomePhone, _searchString)
                searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterMobilePhone, ESetting.MobilePhone, _searchString)
                searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterEmail, ESetting.Email, _searchString)
                searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterJabber, ESetting.Jabber, _searchString)


                // Wraps the terms as an OR inside an AND with the base filter. For example,
                // "objectClass=person" plus "(cn=jo*)(sn=jo*)" gives
                // "(&(objectClass=person)(|(cn=jo*)(sn=jo*)))". A base that already starts an AND,
                // such as "&(a=1)(b=2)", is merged: "(&(a=1)(b=2)(|...))".
                if (!TextUtils.isEmpty(realDN)) {
                    searchQuery = if (realDN!!.contains("&")) {
                        "($realDN(|$searchQuery))"
                    } else {
                        "(&($realDN)(|$searchQuery))"
                    }
                } else if (mTotalFilters > 1) {
                    searchQuery = "($searchQuery)"
                }
                Log.d(TAG, "searchPattern: $searchQuery")

                mApi?.Search(mLdapHandle, searchQuery, searchRootDN, realScope, 15, 0, false)
            }
        }
    }

    /**
     * Returns "" unless the toggle is on and an attribute name is configured; otherwise it counts
     * the filter and returns "(attribute=needle*)". A needle that already holds '*' gets only ")",
     * so the caller controls the wildcard. For example, "a(b" is sent as "(attribute=a\28b*)".
     */
    private fun addLdapFilterIfEnabled(ldapFilter: ESetting, ldapFilterValue: ESetting, needle: String): String {
        val cap = if (needle.contains("*")) ")" else "*)"
        if (settings.getBool(ldapFilter) && !TextUtils.isEmpty(settings.getStr(ldapFilterValue))) {
            mTotalFilters++
            // Escape filter metacharacters; '*' is kept because callers use it as a wildcard
            val escapedNeedle = needle.replace("\\", "\\5c").replace("(", "\\28")
                    .replace(")", "\\29").replace("\u0000", "\\00")
            return "(" + settings.getStr(ldapFilterValue) + "=" + escapedNeedle + cap
        }
        return ""
    }

    /**
     * The regex must match the whole input, so only a string that starts with '(' and ends with
     * ')' and has at least one character inside loses its first and last characters. "()" and
     * "cn=x" are returned unchanged.
     */
    private fun removeParenthesesIfExists(input: String): String {
        return if (Regex("\\(.+\\)").matches(input)) {
            input.substring(1, input.length-1)
        } else {
            input
        }
    }

    fun lastSearchedQuery() = lastSearchedQuery

    /**
     * Both the feature flag and the user's enable setting must be true.
     */
    fun isLdapFullEnabled() = settings.getBool(ESetting.FeatureLdap) && settings.getBool(ESetting.LdapEnabled)

    /**
     * Filters the cache locally without contacting the server. The match is a case-insensitive
     * prefix on each field whose filter toggle is on, checked in a fixed order. The continue
     * statements add each contact once even when several fields match. Empty text returns the
     * whole cache and leaves lastSearchedQuery unchanged.
     */
    fun filteredCachedData(newText: String): List<LdapDirectoryItem> {
        if(newText.isEmpty()){
            return directoryList()
        }else{
            lastSearchedQuery = newText
            val list = mutableListOf<LdapDirectoryItem>()
            for (contact in directoryList()) {
                if (settings.getBool(ESetting.LdapFilterDisplayName) && contact.uniqueIdentifier().startsWith(newText,true)) {
                    list.add(contact)
                    continue
                }
                if (settings.getBool(ESetting.LdapFilterFirstName) && contact.firstName.startsWith(newText,true)) {
                    list.add(contact)
                    continue
                }
                if (settings.getBool(ESetting.LdapFilterLastName) && contact.lastName.startsWith(newText,true)) {
                    list.add(contact)
                    continue
                }
                if (settings.getBool(ESetting.LdapFilterSoftphone) && contact.softphone.startsWith(newText,true)) {
                    list.add(contact)
                    continue
                }
                if (settings.getBool(ESetting.LdapFilterJobTitle) && contact.jobTitle.startsWith(newText,true)) {
                    list.add(contact)
                    continue
                }
                if (settings.getBool(ESetting.LdapFilterDepartment) && contact.department.startsWith(newText,true)) {
                    list.add(contact)
                    continue
                }
                if (settings.getBool(ESetting.LdapFilterCity) && contact.city.startsWith(newText,true)) {
                    list.add(contact)
                    continue
                }
                if (settings.getBool(ESetting.LdapFilterWorkPhone) && contact.businessPhoneNumber.startsWith(newText,true)) {
                    list.add(contact)
                    continue
                }
                if (settings.getBool(ESetting.LdapFilterOfficePhone) && contact.officePhoneNumber.startsWith(newText,true)) {
                    list.add(contact)
                    continue
                }
                if (settings.getBool(ESetting.LdapFilterHomePhone) && contact.homePhoneNumber.startsWith(newText,true)) {
                    list.add(contact)
                    continue
                }
                if (settings.getBool(ESetting.LdapFilterMobilePhone) && contact.mobile.startsWith(newText,true)) {
                    list.add(contact)
                    continue
                }
                if (settings.getBool(ESetting.LdapFilterEmail) && contact.emailAddress.startsWith(newText,true)) {
                    list.add(contact)
                    continue
                }
                if (settings.getBool(ESetting.LdapFilterJabber) && contact.jabber.startsWith(newText,true)) {
                    list.add(contact)
                }
            }
            return list
        }
    }


    companion object {
        private const val TAG = "LdapModule"
    }

    /**
     * Declared after mHandlerSipLdapHandler, and Kotlin runs property initializers in textual
     * order. If the observable emits during subscribe, initLdapApi therefore already finds the
     * handler set. Errors from the stream are only logged.
     */
    private val mStackManagerDisposable = SipStackManagerInstanceObservable.getObservable()
            .subscribe({
                initLdapApi(it)
            },{
                Log.fail(TAG, it)
            })

    /**
     * Runs after every property initializer above, so the observer is registered after the stack
     * manager subscription exists. It is registered for the filter toggles in observedSettings.
     */
    init {
        settings.attachWeakObserver(settingsObserver, observedSettings)
    }
}
