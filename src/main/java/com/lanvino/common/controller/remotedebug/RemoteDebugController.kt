package com.lanvino.common.controller.remotedebug

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import java.lang.ref.WeakReference
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Connects the app to the remote debug console that the settings name (RemoteDebugConsoleAddress,
 * host:port) over a TCP socket. The app greets the console with "HELLO <app name>"; the console
 * answers "OK <text>" or "UNAUTHORIZED <text>", and may later say "BYE <text>" and close. Each
 * status change reaches the observers on the main thread with the console's text.
 */
class RemoteDebugController(private val context: Context, private val settings: Settings) {
    class Observable {
        private val observers = mutableListOf<WeakReference<IRemoteDebugCtrlObserver>>()

        /** The observer is held weakly: the caller keeps it for as long as it wants the changes. */
        fun attachWeakObserver(observer: IRemoteDebugCtrlObserver) {
            observers.add(WeakReference(observer))
        }

        fun detachObserver(observer: IRemoteDebugCtrlObserver) {
            observers.removeAll { it.get().let { o -> o == null || o == observer } }
        }

        internal fun notifyObservers(message: RemoteDebugStatusMessage, status: EHdaConnectionStatus) {
            observers.mapNotNull { it.get() }.forEach { it.onStatusChanged(message, status) }
        }
    }

    val observable = Observable()

    var currentConnectionStatus = EHdaConnectionStatus.DISCONNECTED
        private set

    val isConnected: Boolean
        get() = currentConnectionStatus == EHdaConnectionStatus.CONNECTED_TO_CONSOLE

    private val mainHandler = Handler(Looper.getMainLooper())

    /** The open connection; null once the app has closed it. */
    @Volatile
    private var socket: Socket? = null

    fun start() {
        val address = settings.getStr(ESetting.RemoteDebugConsoleAddress)
        val connection = Socket()
        // A connection still under way is given up for the new one.
        val old = socket
        socket = connection
        old?.close()
        setStatus(EHdaConnectionStatus.CONNECTING, address)
        thread(name = TAG) { connect(connection, address) }
    }

    fun disconnect() {
        val closing = socket
        socket = null
        closing?.close()
        setStatus(EHdaConnectionStatus.DISCONNECTED, "")
    }

    private fun connect(connection: Socket, address: String) {
        try {
            connection.connect(InetSocketAddress(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt()))
            connection.getOutputStream().write("HELLO ${Utils.Build.getApplicationName(context)}\n".toByteArray())
            val reader = connection.getInputStream().bufferedReader()
            val answer = reader.readLine() ?: ""
            val status = when (answer.substringBefore(' ')) {
                "OK" -> EHdaConnectionStatus.CONNECTED_TO_CONSOLE
                "UNAUTHORIZED" -> EHdaConnectionStatus.UNAUTHORIZED
                else -> EHdaConnectionStatus.ERROR
            }
            if (socket !== connection) {
                connection.close()
                return
            }
            setStatus(status, answer.substringAfter(' ', ""))
            if (status != EHdaConnectionStatus.CONNECTED_TO_CONSOLE) {
                connection.close()
                return
            }
            val bye = generateSequence { reader.readLine() }.lastOrNull() ?: ""
            connection.close()
            if (socket === connection) setStatus(EHdaConnectionStatus.DISCONNECTED_REMOTELY, bye.substringAfter(' ', ""))
        } catch (e: Exception) {
            // Closing the socket in disconnect() also ends up here; only a failure is reported.
            if (socket === connection) {
                Log.e(TAG, "connect: $address failed", e)
                setStatus(EHdaConnectionStatus.ERROR, e.message ?: "")
            }
        }
    }

    private fun setStatus(status: EHdaConnectionStatus, message: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { setStatus(status, message) }
            return
        }
        currentConnectionStatus = status
        observable.notifyObservers(RemoteDebugStatusMessage(RemoteDebugStatusMessage.EType.INFO, message), status)
    }

    companion object {
        private const val TAG = "RemoteDebugController"
    }
}
