/*
 * Reads the active network as none, Wi-Fi or mobile and keeps the latest reading in a
 * BehaviorSubject, seeded at construction, so a value exists before register is called. After
 * register, each connectivity broadcast rereads the network, and only a change of type is pushed,
 * so a subscriber gets the current type at once and then only distinct types.
 */
package com.lanvino.common.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.BehaviorSubject

/** Follows Android's active network: the current state, and each change as a stream. */
class NetworkStateReceiver(private val context: Context) : BroadcastReceiver() {
    enum class ENetworkType { NONE, WIFI, MOBILE }

    class NetworkEvent(val networkType: ENetworkType) {
        val hasNetwork: Boolean
            get() = networkType != ENetworkType.NONE
    }

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Property initialisers run top to bottom, so connectivityManager must stay above this line;
     * readNetworkEvent uses it here and would find it null otherwise.
     */
    private val events = BehaviorSubject.createDefault(readNetworkEvent())

    val activeNetworkEvent: NetworkEvent
        get() = events.value!!

    /**
     * LATEST keeps only the newest event for a subscriber that falls behind.
     */
    val networkEventFlowable: Flowable<NetworkEvent> = events.toFlowable(BackpressureStrategy.LATEST)

    @Suppress("DEPRECATION")
    fun register() {
        context.registerReceiver(this, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onReceive(context: Context, intent: Intent) {
        val event = readNetworkEvent()
        // A type that stays the same emits nothing: moving from one Wi-Fi network to another is
        // dropped, while Wi-Fi to none emits NONE.
        if (event.networkType != activeNetworkEvent.networkType) events.onNext(event)
    }

    @Suppress("DEPRECATION")
    private fun readNetworkEvent(): NetworkEvent {
        val info = connectivityManager.activeNetworkInfo
        val type = when {
            // A null info, meaning no active network, lands here because the safe call yields null
            // and null != true; the later branches see info smart-cast to non-null.
            info?.isConnected != true -> ENetworkType.NONE
            info.type == ConnectivityManager.TYPE_WIFI -> ENetworkType.WIFI
            else -> ENetworkType.MOBILE
        }
        return NetworkEvent(type)
    }
}
