package com.lanvino.common.uiframework.presenters

import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import androidx.annotation.StringRes
import com.lanvino.common.modules.BriaGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.permission.PermissionHelper
import com.lanvino.common.util.ThreadExecutors

/**
 * The model behind a screen. The screen that shows it subscribes while it is started and gets the
 * events that the presenter fires, on the main thread.
 */
abstract class AbstractPresenter {
    val context: Context = BriaGraph.application

    val resources: Resources
        get() = context.resources

    /** Work of the presenter on the main thread; cancelled when it is destroyed. */
    val scope: CoroutineScope = MainScope()

    private val observers = mutableListOf<IPresenterObserver>()
    private val mainHandler = Handler(Looper.getMainLooper())

    open fun onCreate() {}

    /** Called after an observer is registered, so the events it fires reach that observer. */
    open fun onSubscribe() {}

    open fun onDestroy() {
        scope.cancel()
    }

    fun subscribe(observer: IPresenterObserver) {
        if (!observers.contains(observer)) observers.add(observer)
        onSubscribe()
    }

    fun unsubscribe(observer: IPresenterObserver) {
        observers.remove(observer)
        onUnsubscribe()
    }

    /** Called after an observer is removed. */
    open fun onUnsubscribe() {}

    fun firePresenterEvent(type: IPresenterEventTypeEnum, data: Any? = null) {
        val event = PresenterEvent(type, data)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            observers.toList().forEach { it.onPresenterEvent(event) }
        } else {
            mainHandler.post { observers.toList().forEach { it.onPresenterEvent(event) } }
        }
    }

    fun getString(@StringRes id: Int): String = context.getString(id)

    /** Fires the event after [delayMs], on the main thread. */
    fun firePresenterEvent(type: IPresenterEventTypeEnum, data: Any?, delayMs: Int) {
        mainHandler.postDelayed({ firePresenterEvent(type, data) }, delayMs.toLong())
    }

    /** Runs short work off the main thread. */
    fun offloadLightWork(work: () -> Unit) {
        ThreadExecutors.scheduleWork(work)
    }

    fun uiThread(work: () -> Unit) {
        mainHandler.post(work)
    }

    /** Helpers made when first used. */
    class LazyMembers {
        val permissionHelper by lazy { PermissionHelper(BriaGraph.permissionChecker) }
    }

    val mLazy = LazyMembers()

    /** No setting limits registration to Wi-Fi in this build. */
    fun isWifiOnlyRegistration(): Boolean = false

    fun noWiFiConnectivity(): Boolean =
        BriaGraph.networkStateReceiver.activeNetworkEvent.networkType != NetworkStateReceiver.ENetworkType.WIFI
}
