/*
 * Stand-in for the SIP SDK's LDAP API: the SDK can't be had here, so each client talks to the LDAP
 * server through the UnboundID LDAP SDK instead. A client connects to the server of its settings
 * (ldap://, ldaps:// or StartTLS, checking the certificate as its strategy says), binds with the
 * user name and password when it has them, searches with the filter it is given and reads the
 * attributes of its data map. The work runs in the background, one call after another, and each
 * outcome is reported to the handlers on the main looper: connected, the entries found (all in one
 * event) or no results, an error, disconnected.
 */
package com.counterpath.sdk

import android.os.Handler
import android.os.Looper
import com.counterpath.sdk.handler.SipLdapHandler
import com.counterpath.sdk.pb.Ldap
import com.unboundid.ldap.sdk.Filter
import com.unboundid.ldap.sdk.LDAPConnection
import com.unboundid.ldap.sdk.LDAPConnectionOptions
import com.unboundid.ldap.sdk.LDAPException
import com.unboundid.ldap.sdk.LDAPURL
import com.unboundid.ldap.sdk.ResultCode
import com.unboundid.ldap.sdk.SearchRequest
import com.unboundid.ldap.sdk.SearchScope
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest
import com.unboundid.util.ssl.SSLUtil
import com.unboundid.util.ssl.TrustAllTrustManager
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.TrustManager

class SipLdapApi private constructor() {
    private class Client {
        var settings: Ldap.LdapClientSettings? = null
        var dataMap = Ldap.LdapDataMap()
        var connection: LDAPConnection? = null
    }

    private val clients = HashMap<Int, Client>()
    private val handlers = CopyOnWriteArrayList<SipLdapHandler>()
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "SipLdapApi").apply { isDaemon = true } }
    private val mainHandler = Handler(Looper.getMainLooper())

    fun CreateClient(): Int = synchronized(clients) { (clients.size + 1).also { clients[it] = Client() } }

    fun addHandler(handler: SipLdapHandler) {
        handlers.add(handler)
    }

    fun removeHandler(handler: SipLdapHandler) {
        handlers.remove(handler)
    }

    fun ApplySettings(handle: Int, settings: Ldap.LdapClientSettings) = work(handle) { it.settings = settings }

    fun SetDataMap(handle: Int, dataMap: Ldap.LdapDataMap) = work(handle) { it.dataMap = dataMap }

    fun Connect(handle: Int) = work(handle) { client ->
        client.connection?.close()
        try {
            client.connection = open(client.settings ?: throw LDAPException(ResultCode.PARAM_ERROR, "no LDAP server"))
            report { it.onStateChanged(this, Ldap.onStateChangedEvent(Ldap.LdapState.Connected)) }
        } catch (e: LDAPException) {
            report { it.onError(this, Ldap.onErrorEvent(Ldap.LdapErrorType.LdapConnectionError, e.message ?: "")) }
        }
    }

    /** [timeLimit] in seconds and [sizeLimit] in entries (0: none); [typesOnly] reads the attributes' names alone. */
    fun Search(handle: Int, filter: String?, base: String?, scope: Ldap.LdapSearchScope, timeLimit: Int, sizeLimit: Int,
               typesOnly: Boolean) = work(handle) { client ->
        try {
            val attributes = client.dataMap.fields.values.filter { it.isNotBlank() }.toTypedArray()
            val request = SearchRequest(base ?: "", SCOPES.getValue(scope), Filter.create(filter), *attributes)
            request.timeLimitSeconds = timeLimit
            request.sizeLimit = sizeLimit
            request.setTypesOnly(typesOnly)
            val connection = client.connection ?: throw LDAPException(ResultCode.SERVER_DOWN, "not connected")
            val entries = connection.search(request).searchEntries.map { entry ->
                Ldap.LdapDataMap().also { found ->
                    client.dataMap.fields.forEach { (field, attribute) -> found.fields[field] = entry.getAttributeValue(attribute) ?: "" }
                }
            }
            if (entries.isEmpty()) {
                report { it.onError(this, Ldap.onErrorEvent(Ldap.LdapErrorType.LdapNoResults, "no results")) }
            } else {
                report { it.onLdapData(this, Ldap.onLdapDataEvent(entries)) }
            }
        } catch (e: LDAPException) {
            report { it.onError(this, Ldap.onErrorEvent(Ldap.LdapErrorType.LdapSearchError, e.message ?: "")) }
        }
    }

    fun Disconnect(handle: Int) = work(handle) { client ->
        client.connection?.close()
        client.connection = null
        report { it.onStateChanged(this, Ldap.onStateChangedEvent(Ldap.LdapState.Disconnected)) }
    }

    private fun open(settings: Ldap.LdapClientSettings): LDAPConnection {
        val url = LDAPURL(settings.serverUrl)
        val trust: TrustManager? = when (settings.certStrategy) {
            Ldap.LdapCertStrategy.Never, Ldap.LdapCertStrategy.Allow -> TrustAllTrustManager()
            else -> null
        }
        val ssl = SSLUtil(trust)
        val options = LDAPConnectionOptions().apply { connectTimeoutMillis = settings.connectionTimeout * 1000 }
        val socketFactory = if (settings.encryption == Ldap.LdapEncryption.Ldaps) ssl.createSSLSocketFactory() else null
        val connection = LDAPConnection(socketFactory, options, url.host, url.port)
        try {
            if (settings.encryption == Ldap.LdapEncryption.Starttls) {
                val result = connection.processExtendedOperation(StartTLSExtendedRequest(ssl.createSSLContext()))
                if (result.resultCode != ResultCode.SUCCESS) throw LDAPException(result)
            }
            if (!settings.userName.isNullOrEmpty()) connection.bind(settings.userName, settings.password)
        } catch (e: Exception) {
            connection.close()
            throw e
        }
        return connection
    }

    private fun work(handle: Int, job: (Client) -> Unit) {
        val client = synchronized(clients) { clients.getValue(handle) }
        worker.execute { job(client) }
    }

    private fun report(event: (SipLdapHandler) -> Unit) {
        mainHandler.post { handlers.forEach(event) }
    }

    companion object {
        private val SCOPES = mapOf(Ldap.LdapSearchScope.Base to SearchScope.BASE, Ldap.LdapSearchScope.OneLevel to SearchScope.ONE,
            Ldap.LdapSearchScope.SubTree to SearchScope.SUB, Ldap.LdapSearchScope.Children to SearchScope.SUBORDINATE_SUBTREE)
        private val apis = WeakHashMap<SipPhone?, SipLdapApi>()

        /** The LDAP API of [phone]'s SDK. */
        @JvmStatic
        fun get(phone: SipPhone?): SipLdapApi = synchronized(apis) { apis.getOrPut(phone) { SipLdapApi() } }
    }
}
