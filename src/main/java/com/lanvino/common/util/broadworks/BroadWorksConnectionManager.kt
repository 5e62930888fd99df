/*
 * Talks to a BroadWorks Xsi-Actions server for one user: it reads and writes service settings
 * (Anywhere and its locations, call forwarding, do not disturb, remote office, simultaneous ring),
 * reads and deletes call logs, reads the Personal and Enterprise directories and starts a call.
 * Each public method builds a service or directory path, the private URL builders turn it into a
 * full Xsi URL, and one of four per-method connection functions sends the request through
 * HttpBasicUtility. handleHttpResponse then turns the status into an HttpResultData; it retries a
 * 401 once with the stored BroadWorks credentials and follows a 301, 302 or 303 only when
 * isRedirectAllowed approves, both by calling back into the connection functions. Request bodies
 * come from XsiSerializer and response bodies go to XsiParser; errors are logged and come back as
 * null or a default HttpResultData instead of being thrown.
 */
package com.lanvino.common.util.broadworks

import android.text.TextUtils
import android.webkit.URLUtil
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.mdm.Factories
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.CallForwardingAlways
import com.lanvino.common.util.broadworks.`object`.CallForwardingBusy
import com.lanvino.common.util.broadworks.`object`.CallForwardingNoAnswer
import com.lanvino.common.util.broadworks.`object`.CallLogs
import com.lanvino.common.util.broadworks.`object`.DoNotDisturb
import com.lanvino.common.util.broadworks.`object`.EnhancedCallLogs
import com.lanvino.common.util.broadworks.`object`.Enterprise
import com.lanvino.common.util.broadworks.`object`.Personal
import com.lanvino.common.util.broadworks.`object`.RemoteOffice
import com.lanvino.common.util.broadworks.`object`.Service
import com.lanvino.common.util.broadworks.`object`.SimultaneousRingPersonal
import com.lanvino.common.util.broadworks.xml.XsiParser
import com.lanvino.common.util.broadworks.xml.XsiSerializer
import com.lanvino.common.util.http.HttpBasicUtility
import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The object holds no mutable state of its own, only a log tag and a getter; every call gets its
 * server, user and password as arguments, so one object serves any account.
 */
object BroadWorksConnectionManager {
    private const val TAG = "BroadWorksConnectionManager"

    /**
     * Read from BriaGraph on each access rather than cached, so the credentials used for 401
     * retries and redirects follow whatever module the graph holds at that moment.
     */
    private val broadWorksModule: BroadworksModule?
        get() = BriaGraph.broadWorksModule

    /**
     * An empty service name makes the URL end in "/services/", the collection itself, and its body
     * is parsed as the list of available services. On any exception, including a parser failure on
     * the empty body of a failed request, an empty list comes back instead of null.
     */
    fun loadAvailableServices(
        authorizationName: String,
        password: String,
        xsiServer: String
    ): ArrayList<Service> {
        val resultData: HttpResultData? = getFromServer("", authorizationName, password, xsiServer)
        try {
            return XsiParser.parseAvailableServices(resultData!!.body)
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        }

        return ArrayList<Service>()
    }

    /**
     * GET of the BroadWorksAnywhere service; the body of a failed request is "" and still goes to
     * the parser, and whatever that throws is logged and turned into null.
     */
    fun loadBroadWorksAnywhere(
        authorizationName: String,
        password: String,
        xsiServer: String
    ): BroadWorksAnywhere? {
        val resultData: HttpResultData? = getFromServer("BroadWorksAnywhere", authorizationName, password, xsiServer)
        try {
            return XsiParser.parseBroadWorksAnywhere(resultData!!.body)
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        }

        return null
    }

    /**
     * A null argument makes the !! throw, which the catch logs, so the caller gets a default
     * HttpResultData with code -999 and resultOK false. The same holds for every set method below.
     */
    fun setBroadWorksAnywhere(
        broadworksAnywhere: BroadWorksAnywhere?,
        authorizationName: String,
        password: String,
        xsiServer: String
    ): HttpResultData {
        try {
            val serializedObj: String = XsiSerializer.serialize(broadworksAnywhere!!)
            return setToServer("BroadWorksAnywhere", serializedObj, authorizationName, password, xsiServer)
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        }

        return HttpResultData()
    }

    // BroadWorks Anywhere
    fun loadBroadWorksAnywhereLocation(
        authorizationName: String,
        password: String,
        xsiServer: String,
        number: String
    ): BroadWorksAnywhereLocation? {
            // For number "1234" the service path is "BroadWorksAnywhere/Location/1234", which
            // createXsiUrl appends after "/services/".
            val anywhere: String = "BroadWorksAnywhere" + "/Location" + "/" + number
            val resultData: HttpResultData? = getFromServer(anywhere, authorizationName, password, xsiServer)
            try {
                return XsiParser.parseBroadWorksAnywhereLocation(resultData!!.body)
            } catch (e: Exception) {
                Log.i(TAG, e.message)
            }
        return null
    }

    /**
     * Replaces an existing location with PUT on its own path, whereas
     * createBroadWorksAnywhereLocation POSTs to the collection path without a number.
     */
    fun setBroadWorksAnywhereLocation(
        broadworksAnywhereLocation: BroadWorksAnywhereLocation?,
        authorizationName: String,
        password: String, xsiServer: String,
        number: String
    ): HttpResultData {
        try {
            val serializedObj: String = XsiSerializer
                .serialize(broadworksAnywhereLocation!!)
            val anywhere: String = "BroadWorksAnywhere" + "/Location" + "/" + number
            return setToServer(
                anywhere,
                serializedObj,
                authorizationName,
                password,
                xsiServer
            )
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        }

        return HttpResultData()
    }

    /**
     * Has no try block: createXsiUrl only joins strings, and xsiDELETEConnection catches its own
     * failures, so a failed delete still returns an HttpResultData.
     */
    fun deleteBroadWorksAnywhereLocation(
        authorizationName: String,
        password: String?,
        xsiServer: String,
        number: String
    ): HttpResultData {
        val anywhere: String = "BroadWorksAnywhere" + "/Location" + "/" + number
        return xsiDELETEConnection(
            createXsiUrl(anywhere, authorizationName, xsiServer),
            authorizationName,
            password
        )
    }

    /**
     * POSTs to "BroadWorksAnywhere/Location" with no number appended, so the new location's number
     * is carried only in the serialized body.
     */
    fun createBroadWorksAnywhereLocation(
        broadworksAnywhereLocation: BroadWorksAnywhereLocation?,
        authorizationName: String,
        password: String?, xsiServer: String
    ): HttpResultData {
        try {
            val serializedObj: String = XsiSerializer
                .serialize(broadworksAnywhereLocation!!)
            val anywhere: String = "BroadWorksAnywhere" + "/Location"
            return xsiPOSTConnection(
                createXsiUrl(anywhere, authorizationName, xsiServer),
                serializedObj,
                authorizationName,
                password
            )
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        }

        return HttpResultData()
    }

    /**
     * Like every load method for a single service, it does a GET on
     * "/services/CallForwardingAlways", parses the body and returns null if parsing or the request
     * chain throws.
     */
    fun loadCallForwardingAlways(
        authorizationName: String,
        password: String,
        xsiServer: String
    ): CallForwardingAlways? {
        val resultData: HttpResultData? = getFromServer("CallForwardingAlways", authorizationName, password, xsiServer)
        try {
            return XsiParser.parseCallForwardingAlways(resultData!!.body)
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        }

        return null
    }

    /**
     * PUTs the serialized object to the same service path that loadCallForwardingAlways reads.
     */
    fun setCallForwardingAlways(
        callForwardingAlways: CallForwardingAlways?,
        authorizationName: String,
        password: String,
        xsiServer: String
    ): HttpResultData {
        try {
            val serializedObj: String = XsiSerializer.serialize(callForwardingAlways!!)
            return setToServer(
                "CallForwardingAlways",
                serializedObj,
                authorizationName,
                password,
                xsiServer
            )
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        }

        return HttpResultData()
    }

    /**
     * Same GET and parse pattern as loadCallForwardingAlways, on the CallForwardingBusy service
     * path.
     */
    fun loadCallForwardingBusy(
        authorizationName: String,
        password: String,
        xsiServer: String
    ): CallForwardingBusy? {
        val resultData: HttpResultData? = getFromServer("CallForwardingBusy", authorizationName, password, xsiServer)
        try {
            return XsiParser.parseCallForwardingBusy(resultData!!.body)
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        }

        return null
    }

    /**
     * PUT counterpart of loadCallForwardingBusy on the same path.
     */
    fun setCallForwardingBusy(
        callForwardingBusy: CallForwardingBusy?,
        authorizationName: String,
        password: String,
        xsiServer: String
    ): HttpResultData {
        try {
            val serializedObj: String = XsiSerializer.serialize(callForwardingBusy!!)
            return setToServer(
                "CallForwardingBusy",
                serializedObj,
                authorizationName,
                password,
                xsiServer
            )
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        }

        return HttpResultData()
    }

    /**
     * GET and parse of the CallForwardingNoAnswer service; null on any failure.
     */
    fun loadCallForwardingNoAnswer(
        authorizationName: String,
        password: String,
        xsiServer: String
    ): CallForwardingNoAnswer? {
        val resultData: HttpResultData? = getFromServer("CallForwardingNoAnswer", authorizationName, password, xsiServer)
        try {
            return XsiParser.parseCallForwardingNoAnswer(resultData!!.body)
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        }

        return null
    }

    fun setCallForwardingNoAnswer(
        callForwardingNoAnswer: CallForwardingNoAnswer?,
        authorizationName: String,
        password: String,
        xsiServer: String
    ): HttpResultData {
        try {
            val serializedObj: String = XsiSerializer.serialize(callForwardingNoAnswer!!)
            return setToServer("CallForwardingNoAnswer",
                serializedObj,
                authorizationName,
                password,
                xsiServer
            )
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        }

        return HttpResultData()
    }

    /**
     * GET and parse of the DoNotDisturb service; null on any failure.
     */
    fun loadDoNotDisturb(
        authorizationName: String,
        password: String,
        xsiServer: String
    ): DoNotDisturb? {
        val resultData: HttpResultData? = getFromServer("DoNotDisturb", authorizationName, password, xsiServer)
        try {
            return XsiParser.parseDoNotDisturb(resultData!!.body)
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        }

        return null
    }

    fun setDoNotDisturb(
        doNotDisturb: DoNotDisturb?,
        authorizationName: String,
        password: String,
        xsiServer: String
    ): HttpResultData {
        try {
            val serializedObj: String = XsiSerializer.serialize(doNotDisturb!!)
            return setToServer("DoNotDisturb",
                serializedObj,
                authorizationName,
                password,
                xsiServer
            )
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        }

        return HttpResultData()
    }

    /**
     * GET and parse of the RemoteOffice service; null on any failure.
     */
    fun loadRemoteOffice(
        authorizationName: String,
        password: String,
        xsiServer: String
    ): RemoteOffice? {
        val resultData: HttpResultData? = getFromServer("RemoteOffice", authorizationName, password, xsiServer)
        try {
            return XsiParser.parseRemoteOffice(resultData!!.body)
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        }

        return null
    }

    fun setRemoteOffice(
        remoteOffice: RemoteOffice?,
        authorizationName: String,
        password: String,
        xsiServer: String
    ): HttpResultData {
        try {
            val serializedObj: String = XsiSerializer.serialize(remoteOffice!!)
            return setToServer("RemoteOffice", serializedObj, authorizationName, password, xsiServer)
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        }

        return HttpResultData()
    }

    /**
     * GET and parse of the SimultaneousRingPersonal service; null on any failure.
     */
    fun loadSimultaneousRingPersonal(
        authorizationName: String,
        password: String,
        xsiServer: String
    ): SimultaneousRingPersonal? {
        val resultData: HttpResultData? = getFromServer(
            "SimultaneousRingPersonal",
            authorizationName,
            password,
            xsiServer
        )
        try {
            return XsiParser.parseSimultaneousRingPersonal(resultData!!.body)
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        }

        return null
    }

    fun setSimultaneousRingPersonal(
        simultaneousRingPersonal: SimultaneousRingPersonal?,
        authorizationName: String,
        password: String,
        xsiServer: String
    ): HttpResultData {
        try {
            val serializedObj: String = XsiSerializer.serialize(simultaneousRingPersonal!!)
            return setToServer("SimultaneousRingPersonal",
                serializedObj,
                authorizationName,
                password,
                xsiServer
            )
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        }

        return HttpResultData()
    }

    /**
     * Call logs are read through the "/directories/" URL family, not "/services/", so this goes
     * through getFromDirectoryServer.
     */
    fun loadBasicCallLogs(
        authorizationName: String,
        password: String,
        xsiServer: String
    ): CallLogs? {
        val resultData: HttpResultData? = getFromDirectoryServer(
            "CallLogs",
            authorizationName,
            password,
            xsiServer
        )
        try {
            return XsiParser.parseBasicCallLogs(resultData!!.body)
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        }

        return null
    }

    /**
     * Passes -1 for both paging values, which loadEnhancedCallLogs reads as "no paging", so the
     * whole log is requested in one response.
     */
    fun loadEnhancedCallLogs(
        authorizationName: String,
        password: String,
        xsiServer: String
    ): EnhancedCallLogs? {
        return loadEnhancedCallLogs(-1, -1, authorizationName, password, xsiServer)
    }

    private fun loadEnhancedCallLogs(
        startIndex: Int,
        numberOfRecords: Int,
        authorizationName: String,
        password: String,
        xsiServer: String
    ): EnhancedCallLogs? {
        var enhancedCallLogs = "EnhancedCallLogs"
        // Paging is added only when both values are 0 or more. For example, start 20 and results
        // 10 give "EnhancedCallLogs?start=20&results=10"; if either is -1, the plain path is used.
        if (startIndex > -1 && numberOfRecords > -1) {
            enhancedCallLogs += "?start=$startIndex&results=$numberOfRecords"
        }
        val resultData: HttpResultData? =
            getFromDirectoryServer(enhancedCallLogs, authorizationName, password, xsiServer)
        try {
            return XsiParser.parseEnhancedCallLogs(resultData!!.body)
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        }

        return null
    }

    /**
     * The two delete methods differ only in the directory they pass to deleteCallLog; the result
     * is the HttpResultData of the DELETE.
     */
    fun deleteBasicCallLog(
        callStatus: Int,
        id: String,
        authorizationName: String,
        password: String,
        xsiServer: String
    ): HttpResultData? {
        return deleteCallLog(
            "CallLogs",
            callStatus, id,
            authorizationName,
            password,
            xsiServer
        )
    }

    fun deleteEnhancedCallLog(
        callStatus: Int,
        id: String,
        authorizationName: String,
        password: String,
        xsiServer: String
    ): HttpResultData? {
        return deleteCallLog(
            "EnhancedCallLogs",
            callStatus,
            id,
            authorizationName,
            password,
            xsiServer
        )
    }

    /**
     * Builds the path from the group, then an optional status segment, then an optional id. For
     * example, status 2 and id "abc" give "EnhancedCallLogs/missed/abc", while status -1 gives
     * only "EnhancedCallLogs" and the id is ignored.
     */
    private fun deleteCallLog(
        fullGroupPath: String,
        callStatus: Int,
        callID: String,
        authorizationName: String,
        password: String,
        xsiServer: String
    ): HttpResultData? {
        var fullPath = fullGroupPath

        // callStatusToString returns "" only for -1, so every other status, even an unmapped one,
        // adds a segment.
        val stringCallStatus: String? = callStatusToString(callStatus)
        if (!TextUtils.isEmpty(stringCallStatus)) {
            fullPath += "/$stringCallStatus"
            // The id is appended only under a status segment; with no status, there is no id
            // segment either.
            if (!TextUtils.isEmpty(callID)) {
                fullPath += "/$callID"
            }
        }

        return deleteFromDirectoryServer(fullPath, authorizationName, password, xsiServer)
    }

    /**
     * Unlike the other directory loads, this builds the URL itself so it can append empty name and
     * number filters, and it calls xsiGETConnection directly, which is why password may be null
     * here.
     */
    fun loadPersonal(
        authorizationName: String,
        password: String?,
        xsiServer: String
    ): Personal? {
        val fullPath =
            "${
                createDirectoriesXsiUrl(
                    "Personal",
                    authorizationName,
                    xsiServer
                )
            }?name=&number="

        val resultData: HttpResultData? = xsiGETConnection(fullPath, authorizationName, password)
        try {
            return XsiParser.parsePersonal(resultData!!.body)
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        }

        return null
    }

    /**
     * start and results go straight into the query with no -1 check, unlike loadEnhancedCallLogs,
     * so the caller must always pass real paging values.
     */
    fun loadEnterprise(
        authorizationName: String,
        password: String,
        xsiServer: String,
        start: Int,
        results: Int
    ): Enterprise? {
        val resultData: HttpResultData? = getFromDirectoryServer(
            "Enterprise",
            authorizationName,
            password,
            xsiServer,
            start,
            results
        )
        try {
            return XsiParser.parseEnterprise(resultData!!.body)
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        }

        return null
    }

    /**
     * Starts a call by POSTing the fixed CallStartInfo document to the calls/new URL, which
     * carries the target number in its address parameter; the HttpResultData of that POST is
     * returned as it is.
     */
    fun callEnterpriseNumber(
        phoneNumber: String,
        authorizationName: String,
        password: String?,
        xsiServer: String
    ): HttpResultData {
        val xsiUrl: String = createCallXsiUrl(phoneNumber, authorizationName, xsiServer)
        return xsiPOSTConnection(xsiUrl, createXsiCallNumber(), authorizationName, password)
    }

    /**
     * Fixed request body; it does not depend on the number being called, which travels only in the
     * URL.
     */
    private fun createXsiCallNumber(): String {
        return ("<?xml version='1.0' encoding='UTF-8'?>" +
                "<CallStartInfo xmlns='http://schema.broadsoft.com/xsi'>" +
                "<externalTrackingId>70:1</externalTrackingId>" +
                "</CallStartInfo>")
    }

    private fun getXsiServerName(xsiServer: String): String {
        return if (URLUtil.isNetworkUrl(xsiServer)) xsiServer else "https://$xsiServer"
    }

    /**
     * Produces
     * "<server>/com.broadsoft.xsi-actions/v2.0/user/<authorizationName>/calls/new?address=<encoded
     * number>"; authorizationName is inserted without encoding.
     */
    private fun createCallXsiUrl(
        number: String,
        authorizationName: String,
        xsiServer: String
    ): String {
        val serverName: String = getXsiServerName(xsiServer)
        // The number without its domain is percent-encoded for the address query parameter, where
        // a raw "+", "#" or "&" would change the query. For example, "+15551234" becomes
        // "%2B15551234".
        val numberWithoutDomain: String = URLEncoder.encode(SipAddressUtils.removeDomain(number), "UTF-8")

        return "$serverName/com.broadsoft.xsi-actions/v2.0/user/$authorizationName/calls/new?address=$numberWithoutDomain"
    }

    /**
     * Produces
     * "<server>/com.broadsoft.xsi-actions/v2.0/user/<authorizationName>/services/<service>"; a
     * null service turns into the text "null" by string templating, and "" leaves a trailing
     * slash.
     */
    private fun createXsiUrl(
        broadWorksService: String?,
        authorizationName: String,
        xsiServer: String
    ): String {
        val serverName: String = getXsiServerName(xsiServer)

        return "$serverName/com.broadsoft.xsi-actions/v2.0/user/$authorizationName/services/$broadWorksService"
    }

    /**
     * Same as createXsiUrl but under "/directories/"; the directory may already carry its own
     * query string, as EnhancedCallLogs does when paged.
     */
    private fun createDirectoriesXsiUrl(
        broadWorksDirectory: String,
        authorizationName: String,
        xsiServer: String
    ): String {
        val serverName: String = getXsiServerName(xsiServer)

        return "$serverName/com.broadsoft.xsi-actions/v2.0/user/$authorizationName/directories/$broadWorksDirectory"
    }

    /**
     * start 0 and results 50 for "Enterprise" give
     * ".../directories/Enterprise?start=0&results=50"; any query in broadWorksDirectory would end
     * up before this "?", so only a plain name belongs here.
     */
    private fun createDirectoriesXsiUrl(
        broadWorksDirectory: String,
        authorizationName: String,
        xsiServer: String,
        start: Int,
        results: Int
    ): String {
        val serverName: String = getXsiServerName(xsiServer)

        return serverName + "/com.broadsoft.xsi-actions/v2.0/user/" + authorizationName + "/directories/" + broadWorksDirectory + "?" + "start=" + start + "&" + "results=" + results
    }

    /**
     * The common read path for "/services/" URLs; it never returns null in practice, because
     * xsiGETConnection always returns an object.
     */
    private fun getFromServer(
        broadWorksService: String?,
        authorizationName: String,
        password: String,
        xsiServer: String
    ): HttpResultData? {
        val xsiUrl: String = createXsiUrl(broadWorksService, authorizationName, xsiServer)
        return xsiGETConnection(xsiUrl, authorizationName, password)
    }

    /**
     * A null directory makes the !! throw, and no catch sits here, so the exception reaches the
     * caller.
     */
    private fun getFromDirectoryServer(
        broadWorksDirectory: String?,
        authorizationName: String,
        password: String,
        xsiServer: String
    ): HttpResultData? {
        val xsiUrl: String =
            createDirectoriesXsiUrl(broadWorksDirectory!!, authorizationName, xsiServer)
        return xsiGETConnection(xsiUrl, authorizationName, password)
    }

    /**
     * Paged variant that adds start and results through the five-argument URL builder.
     */
    private fun getFromDirectoryServer(
        broadWorksDirectory: String?,
        authorizationName: String,
        password: String,
        xsiServer: String,
        start: Int,
        results: Int
    ): HttpResultData? {
        val xsiUrl: String = createDirectoriesXsiUrl(
            broadWorksDirectory!!,
            authorizationName,
            xsiServer,
            start,
            results
        )
        return xsiGETConnection(xsiUrl, authorizationName, password)
    }

    /**
     * DELETE on a "/directories/" URL; deleteCallLog is the only caller shown.
     */
    private fun deleteFromDirectoryServer(
        broadWorksDirectory: String?,
        authorizationName: String,
        password: String,
        xsiServer: String
    ): HttpResultData? {
        val xsiUrl: String =
            createDirectoriesXsiUrl(broadWorksDirectory!!, authorizationName, xsiServer)
        return xsiDELETEConnection(xsiUrl, authorizationName, password)
    }

    /**
     * The common write path for "/services/" URLs: the serialized XML goes out with PUT.
     */
    private fun setToServer(
        broadWorksService: String?,
        xsiRequest: String,
        authorizationName: String,
        password: String,
        xsiServer: String
    ): HttpResultData {
        val xsiUrl: String = createXsiUrl(broadWorksService, authorizationName, xsiServer)
        return xsiPUTConnection(xsiUrl, xsiRequest, authorizationName, password)
    }

    /**
     * basicAuth is true for every first attempt and false only on the retry that
     * handleHttpResponse makes after a 401, which is what stops the retries from going on.
     */
    private fun xsiGETConnection(
        xsiURL: String,
        authorizationName: String,
        password: String?,
        basicAuth: Boolean = true
    ): HttpResultData {
        var xsiResult = HttpResultData()
        var connection: CpcHttpConnection? = null
        try {
            val urlToConnect = URL(xsiURL)
            connection = Factories.getHttpClientFactory().newHttpConnection(urlToConnect)
            // Redirects are turned off so that a 3xx reaches handleHttpResponse, where
            // isRedirectAllowed checks the target before anything is sent to it.
            connection.instanceFollowRedirects = false
            // URLs are logged only when the MaxLogging setting is on; GET and DELETE have no body
            // to log.
            if (BriaGraph.getSettings().getBool(ESetting.MaxLogging)) {
                Log.i(TAG, ">>>>>>>>>>>> Sent to Broadsoft server:")
                Log.i(TAG, "xsiURL = $xsiURL")
            }
            val authHeader: String? = HttpBasicUtility.getBWHTTPAuthHeader(basicAuth, authorizationName, password)

            // GET is the only method that builds the auth header first and goes through
            // handleHttpAuthenticationBW; the returned connection replaces the local one, and that
            // is the one read and then disconnected in finally.
            connection = HttpBasicUtility.handleHttpAuthenticationBW(
                connection,
                authHeader,
                authorizationName, password,
                "GET",
                "BriaVoip"
            )

            // The response is copied field by field into a new HttpResultData, keeping body, code
            // and resultOK.
            val responseDataResult: HttpResultData = handleHttpResponse(connection, "", basicAuth)
            xsiResult = HttpResultData(
                responseDataResult.body,
                responseDataResult.code,
                responseDataResult.resultOK
            )
        } catch (e: Exception) {
            // Any failure, including a malformed URL or an exception thrown by handleHttpResponse,
            // leaves xsiResult at its default: body "", code -999, resultOK false.
            Log.i(TAG, e.message)
        } finally {
            // Runs on both success and failure; connection is still null if URL parsing or the
            // factory threw.
            connection?.disconnect()
        }

        return xsiResult
    }

    /**
     * Same steps as xsiGETConnection, but it logs the request body too and hands the XML body to
     * handleHttpAuthentication with method "PUT".
     */
    private fun xsiPUTConnection(
        xsiURL: String,
        xsiRequest: String,
        authorizationName: String,
        password: String,
        basicAuth: Boolean = true
    ): HttpResultData {
        var returnData = HttpResultData()
        var connection: CpcHttpConnection? = null
        try {
            val urlToConnect = URL(xsiURL)
            connection = Factories.getHttpClientFactory().newHttpConnection(urlToConnect)
            connection.instanceFollowRedirects = false
            if (BriaGraph.getSettings().getBool(ESetting.MaxLogging)) {
                Log.i(TAG, ">>>>>>>>>>>> Sent to Broadsoft server:")
                Log.i(TAG, "xsiURL = $xsiURL")
                Log.i(TAG, "Content = $xsiRequest")
            }

            // The request body goes to handleHttpAuthentication, and handleHttpResponse gets it
            // again so that a 401 retry or a redirect can send the same XML once more.
            connection = HttpBasicUtility.handleHttpAuthentication(
                connection, authorizationName, password, "PUT",
                0, null, basicAuth, true, xsiRequest
            )

            val responseData: HttpResultData =
                handleHttpResponse(connection, xsiRequest, basicAuth)
            returnData = HttpResultData(
                responseData.body,
                responseData.code,
                responseData.resultOK
            )
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        } finally {
            connection?.disconnect()
        }
        return returnData
    }

    /**
     * POST counterpart of xsiPUTConnection; password is nullable here because callEnterpriseNumber
     * and createBroadWorksAnywhereLocation accept a null password.
     */
    private fun xsiPOSTConnection(
        xsiURL: String,
        xsiRequest: String,
        authorizationName: String,
        password: String?,
        basicAuth: Boolean = true
    ): HttpResultData {
        var returnData = HttpResultData()
        var connection: CpcHttpConnection? = null
        try {
            val urlToConnect = URL(xsiURL)
            connection = Factories.getHttpClientFactory().newHttpConnection(urlToConnect)
            connection.instanceFollowRedirects = false
            if (BriaGraph.getSettings().getBool(ESetting.MaxLogging)) {
                Log.i(TAG, ">>>>>>>>>>>> Sent to Broadsoft server:")
                Log.i(TAG, "xsiURL = $xsiURL")
                Log.i(TAG, "Content = $xsiRequest")
            }

            connection = HttpBasicUtility.handleHttpAuthentication(
                connection, authorizationName, password,
                "POST", 0, null, basicAuth, true, xsiRequest
            )

            val responseData: HttpResultData =
                handleHttpResponse(connection, xsiRequest, basicAuth)
            returnData = HttpResultData(
                responseData.body,
                responseData.code,
                responseData.resultOK
            )
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        } finally {
            connection?.disconnect()
        }
        return returnData
    }

    /**
     * DELETE sends no body: handleHttpAuthentication gets false and null in the places where PUT
     * and POST pass true and the XML.
     */
    private fun xsiDELETEConnection(
        xsiURL: String,
        authorizationName: String,
        password: String?,
        basicAuth: Boolean = true
    ): HttpResultData {
        var returnData = HttpResultData()
        var connection: CpcHttpConnection? = null
        try {
            val urlToConnect = URL(xsiURL)
            connection = Factories.getHttpClientFactory().newHttpConnection(urlToConnect)
            connection.instanceFollowRedirects = false
            if (BriaGraph.getSettings().getBool(ESetting.MaxLogging)) {
                Log.i(TAG, "Sent to Broadsoft server: ")
                Log.i(TAG, "xsiURL = $xsiURL")
            }

            connection = HttpBasicUtility.handleHttpAuthentication(
                connection, authorizationName, password,
                "DELETE", 0, null, basicAuth, false, null
            )

            val responseData: HttpResultData = handleHttpResponse(connection, "", basicAuth)
            returnData = HttpResultData(
                responseData.body,
                responseData.code,
                responseData.resultOK
            )
        } catch (e: Exception) {
            Log.i(TAG, e.message)
        } finally {
            connection?.disconnect()
        }
        return returnData
    }

    /**
     * Takes the status of a connection whose request has already been set up, and makes the one
     * response that every connection function returns: a body on 200 or 201, a retry on 401, a
     * followed redirect on 301, 302 or 303, and parsed error info otherwise.
     */
    private fun handleHttpResponse(
        connection: CpcHttpConnection,
        xsiRequest: String = "",
        basicAuth: Boolean = true
    ): HttpResultData {
        var xsiResult = HttpResultData()
        // Reading responseCode is what sends the request and waits for the status, so the code
        // from here on works on a completed exchange.
        val httpResponseCode: Int = connection.responseCode
        if (BriaGraph.getSettings().getBool(ESetting.MaxLogging)) {
            Log.i(TAG, "Http response code: " + httpResponseCode + "; message: " + connection.responseMessage)
            Log.i(TAG, "Http xsiRequest content: " + xsiRequest)
        }

        // broadWorksModule must be set for any request to produce a result: these !! run before
        // the status is checked, and on null they throw outside the try below, so the calling
        // connection function logs it and returns its default HttpResultData, even for a 200.
        val bwModule = broadWorksModule
        val bwUserName = bwModule!!.getBWUserName()
        val bwPassword = broadWorksModule!!.getBWPassword()
        try {
            // 201 from a POST counts as success like 200.
            if (httpResponseCode == HttpURLConnection.HTTP_OK || httpResponseCode == HttpURLConnection.HTTP_CREATED) {
                val responseXml = HttpBasicUtility.readFromInputStream(connection.inputStream)
                if (BriaGraph.getSettings().getBool(ESetting.MaxLogging)) {
                    Log.i(TAG, "Http response body: [$responseXml]")
                }
                // The code is always reported as 200 here, so callers cannot tell a 201 from a
                // 200.
                xsiResult = HttpResultData(responseXml, HttpURLConnection.HTTP_OK, true)
            } else if (httpResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED && basicAuth) {
                // Retry with the stored BroadWorks credentials, without basic authentication
                val xsiInputUrl: String = connection.url.toString()
                // The retry passes basicAuth = false, so a second 401 falls through to the error
                // branch instead of retrying again. It is sent with the method and body that got
                // the 401.
                xsiResult = when (connection.requestMethod.uppercase()) {
                    "POST" -> xsiPOSTConnection(xsiInputUrl, xsiRequest, bwUserName, bwPassword, false)
                    "PUT" -> xsiPUTConnection(xsiInputUrl, xsiRequest, bwUserName, bwPassword, false)
                    "DELETE" -> xsiDELETEConnection(xsiInputUrl, bwUserName, bwPassword, false)
                    else -> xsiGETConnection(xsiInputUrl, bwUserName, bwPassword, false)
                }
            } else if (httpResponseCode == HttpURLConnection.HTTP_MOVED_PERM || httpResponseCode == HttpURLConnection.HTTP_MOVED_TEMP || httpResponseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                // Redirect targets are sent with the stored BroadWorks credentials and basicAuth
                // left at true, so a 401 after a redirect still gets its one retry.
                var redirectUrl: String = connection.getHeaderField("Location")
                if (redirectUrl.startsWith("/")) {
                    redirectUrl =
                        connection.url.protocol + "://" + connection.url.authority + redirectUrl
                }
                if (BriaGraph.getSettings().getBool(ESetting.MaxLogging)) {
                    Log.i(TAG, "redirected url=$redirectUrl")
                }

                // A rejected redirect is only logged, and xsiResult keeps its default with code
                // -999.
                if (!isRedirectAllowed(connection.url, redirectUrl)) {
                    Log.e(TAG, "Redirect to a different host or a less secure protocol is not followed")
                } else if (connection.requestMethod.equals("POST", ignoreCase = true)) {
                    xsiResult = xsiPOSTConnection(
                        redirectUrl, xsiRequest, bwUserName,
                        bwPassword
                    )
                } else if (connection.requestMethod.equals("GET", ignoreCase = true)) {
                    xsiResult = xsiGETConnection(redirectUrl, bwUserName, bwPassword)
                } else if (connection.requestMethod.equals("DELETE", ignoreCase = true)) {
                    xsiResult = xsiDELETEConnection(redirectUrl, bwUserName, bwPassword)
                } else if (connection.requestMethod.equals("PUT", ignoreCase = true)) {
                    xsiResult = xsiPUTConnection(
                        redirectUrl, xsiRequest, bwUserName,
                        bwPassword
                    )
                }
            } else {
                var strErr: String
                var responseXml: String
                // If the server sends no error stream, xsiResult stays at its default with code
                // -999, so the HTTP status is not passed on.
                val errorStream: InputStream? = connection.errorStream
                if (errorStream != null) {
                    responseXml = HttpBasicUtility.readFromInputStream(errorStream)
                    val errorInfo = XsiParser.parseErrorInfo(responseXml)
                    Log.e("BroadWorksConnectionManager", "Http response error: [$errorInfo]")
                    strErr = errorInfo.summaryEnglish
                    // The parsed errorCode, not the HTTP status, becomes the result code; if toInt
                    // throws, the catch below leaves the default result.
                    val errorCode = errorInfo.errorCode.toInt()
                    xsiResult = HttpResultData(strErr, errorCode, false)
                }
            }
        } catch (e: Exception) {
            // Covers failures in reading the streams or parsing the error, not the credential
            // lookup above the try.
            Log.e(TAG, e.message)
        }

        return xsiResult
    }

    private fun isRedirectAllowed(original: URL, redirectUrl: String): Boolean {
        return try {
            val target = URL(redirectUrl)
            target.host.equals(original.host, ignoreCase = true) &&
                (target.protocol.equals(original.protocol, ignoreCase = true) ||
                    target.protocol.equals("https", ignoreCase = true))
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Maps call log kinds to path segments: -1 to "" (no segment), 0 to "received", 1 to "placed",
     * both 2 and 5 to "missed", and any other value to "None".
     */
    private fun callStatusToString(callStatus: Int): String {
        when (callStatus) {
            -1 -> return ""
            0 -> return "received"
            1 -> return "placed"
            2, 5 -> return "missed"
            else -> return "None"
        }
    }


    /**
     * The default instance, with body "", code -999 and resultOK false, is what every failure path
     * returns, so resultOK is the field to test for success; a parsed error comes with the
     * server's error summary as its body.
     */
    data class HttpResultData(
        val body: String = "",
        val code: Int = -999,
        val resultOK: Boolean = false
    )
}
