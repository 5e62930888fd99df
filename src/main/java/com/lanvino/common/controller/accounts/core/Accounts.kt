/*
 * Loads the accounts from the Accounts setting once, at construction, and keeps them in memory.
 * registerAll creates a SipAccount for each enabled account and registers it. The SIP phone
 * handler maps each registration callback back to its account by identity, sets that account's
 * state, tells the state observers and bumps stateFlow. updateAccount applies a transaction to one
 * account's values, writes the whole list back as JSON and tells the change observers.
 */
package com.lanvino.common.controller.accounts.core

import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipPhone
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.settings.core.Settings
import org.json.JSONArray
import org.json.JSONObject

/**
 * The accounts kept in the Accounts setting (a JSON array of objects named by EAccountSetting),
 * each registered on the SIP stack while it is enabled.
 */
class Accounts(private val settings: Settings, private val sipPhone: SipPhone) : IAccounts {
    /**
     * Kept in stored order. An account's id is its index at load time, so getPrimaryAccount picks
     * the earliest enabled account.
     */
    private val accounts = ArrayList<Account>()
    /**
     * Keyed by account id and filled by register.
     */
    private val sipAccounts = HashMap<String, SipAccount>()
    private val stateObservers = mutableListOf<IAccountsStateObserver>()
    private val changeObservers = mutableListOf<IAccountsChangeObserver>()
    /**
     * One channel id shared by every account and passed with each channel state change.
     */
    private val sipChannel = AbstractRegistrationManager.RegistrationChannelId()

    init {
        // org.json throws JSONException if the setting does not hold a JSON array.
        val stored = JSONArray(settings.getStr(ESetting.Accounts))
        for (i in 0 until stored.length()) {
            val json = stored.getJSONObject(i)
            val values = HashMap<EAccountSetting, String>()
            // Keys that no EAccountSetting names are dropped. A missing setting later falls back
            // to its default through AccountData.get.
            EAccountSetting.values().filter { json.has(it.name) }.forEach { values[it] = json.getString(it.name) }
            accounts.add(Account(i.toString(), AccountData(values)))
        }
        sipPhone.addHandler(object : SipPhone.Handler {
            override fun onRegistrationChanged(account: SipAccount) {
                // Matched by identity against the stored SipAccounts, so a callback for an account
                // this object did not register is ignored.
                val owner = accounts.firstOrNull { sipAccounts[it.id] === account } ?: return
                // The SDK states map one to one onto ERegistrationState. Registering is set only
                // by register itself.
                setState(owner, when (account.state) {
                    SipAccount.State.Registered -> ERegistrationState.Registered
                    SipAccount.State.Failed -> ERegistrationState.RegistrationFailed
                    SipAccount.State.Unregistered -> ERegistrationState.Unregistered
                })
            }
        })
    }

    /** Registers each enabled account. */
    fun registerAll() {
        // Registering an account again creates a new SipAccount, which replaces the old one in
        // sipAccounts.
        accounts.filter { it.getBool(EAccountSetting.Enabled) }.forEach { register(it) }
    }

    private fun register(account: Account) {
        val sipAccount = SipAccount(account.getStr(EAccountSetting.UserName), account.getStr(EAccountSetting.Domain),
            account.getStr(EAccountSetting.Password))
        sipAccounts[account.id] = sipAccount
        // Set before the SIP phone is asked, so observers see Registering before the state from
        // any callback.
        setState(account, ERegistrationState.Registering)
        sipPhone.register(sipAccount)
    }

    private fun setState(account: Account, state: ERegistrationState) {
        account.state = state
        // Iterates over a copy, so an observer may attach or detach during its callback without
        // breaking the loop.
        stateObservers.toList().forEach {
            it.onStateChanged(account, state)
            it.onChannelStateChanged(account, sipChannel, RegistrationChannelState(state))
        }
        // Counts changes rather than holding a state. For example, two accounts that each go
        // Registering then Registered move it from 0 to 4.
        stateFlow.value++
    }

    /** The SIP stack's account of [account], while it is registered or registering. */
    fun getSipAccount(account: Account): SipAccount? = sipAccounts[account.id]

    override fun getPrimaryAccount(): Account? = accounts.firstOrNull { it.getBool(EAccountSetting.Enabled) }

    override fun getAccounts(): List<Account> = accounts.toList()

    override fun getAccount(id: String?): Account? = accounts.firstOrNull { it.id == id }

    override fun updateAccount(account: Account, transaction: AccountData.Transaction) {
        // Writes the changes straight into the account's own value map, overwriting old values,
        // before anything is saved.
        account.getData().values.putAll(transaction.changes)
        val stored = JSONArray()
        // Rewrites every account, not only the changed one. The keys are the EAccountSetting
        // names, which is what init reads back.
        accounts.forEach { stored.put(JSONObject(it.getData().values.mapKeys { entry -> entry.key.name })) }
        settings.set(ESetting.Accounts, stored.toString())
        // The change info lists only the updated account.
        changeObservers.toList().forEach { it.onAccountsChanged(AccountsChangeInfo(updatedAccounts = listOf(account))) }
    }

    override fun attachStateObserver(observer: IAccountsStateObserver) {
        stateObservers.add(observer)
    }

    override fun detachStateObserver(observer: IAccountsStateObserver) {
        stateObservers.remove(observer)
    }

    override fun attachChangeObserver(observer: IAccountsChangeObserver) {
        changeObservers.add(observer)
    }

    override fun detachChangeObserver(observer: IAccountsChangeObserver) {
        changeObservers.remove(observer)
    }

    /** Counts the accounts' registration changes, for collectors that want to hear of each. */
    val stateFlow = kotlinx.coroutines.flow.MutableStateFlow(0)

    /**
     * Returns the first account, in stored order, that passes the filter, or null.
     */
    fun getAccount(filter: AccountsFilter): Account? = accounts.firstOrNull { filter.pass(it) }
}
