package com.lanvino.common.controller.provisioning.core

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The provisioning login: login stores the user's credentials and logs in, logout tells the
 * before-logout observers first (while still logged in) and then logs out. Each state change
 * reaches the observers on the caller's thread.
 */
class Provisioning(private val settings: Settings) {
    interface IBeforeLogoutObserver {
        fun onBeforeLogout()
    }

    class BeforeLogoutObservable {
        private val observers = CopyOnWriteArrayList<WeakReference<IBeforeLogoutObserver>>()

        /** The observer is held weakly: the caller keeps it for as long as it wants the calls. */
        fun attachWeakObserver(observer: IBeforeLogoutObserver) {
            observers.add(WeakReference(observer))
        }

        internal fun notifyObservers() {
            observers.mapNotNull { it.get() }.forEach { it.onBeforeLogout() }
        }
    }

    private val observers = CopyOnWriteArrayList<IProvisioningObserver>()
    private val beforeLogoutObservable = BeforeLogoutObservable()
    @Volatile
    private var loginState = EProvisioningState.LoggedOut

    fun getLoginState(): EProvisioningState = loginState

    fun attachObserver(observer: IProvisioningObserver) {
        observers.add(observer)
    }

    fun getBeforeLogoutObservable(): BeforeLogoutObservable = beforeLogoutObservable

    fun login(username: String, password: String) {
        settings.set(ESetting.ProvisioningUsername, username)
        settings.set(ESetting.ProvisioningPassword, password)
        setLoginState(EProvisioningState.LoggedIn)
    }

    fun logout() {
        if (loginState != EProvisioningState.LoggedIn) return
        beforeLogoutObservable.notifyObservers()
        setLoginState(EProvisioningState.LoggedOut)
    }

    private fun setLoginState(state: EProvisioningState) {
        loginState = state
        observers.forEach { it.onProvisioningStateChanged() }
    }
}
