/*
 * Tests BroadworksModule under Robolectric against an XsiServer stub. The stub records every
 * request as "METHOD path" and keeps service settings, directory entries, call logs and locations.
 * Each test seeds the stub and calls start() to write the account and feature settings and launch
 * the controllers. It then polls with waitFor, since the module loads and pushes on background
 * jobs. Assertions read the stub's request list and stored values, the module's fields, the call
 * log repository and toasts. A new stub is made for each test and closed after it.
 */
package com.lanvino.common.controller.broadworks

import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.CallForwardingAlways
import com.lanvino.common.util.broadworks.`object`.CallForwardingBusy
import com.lanvino.common.util.broadworks.`object`.CallForwardingNoAnswer
import com.lanvino.common.util.broadworks.`object`.DoNotDisturb
import com.lanvino.common.util.broadworks.`object`.Location
import com.lanvino.common.util.broadworks.`object`.RemoteOffice
import com.lanvino.common.util.broadworks.`object`.SimultaneousRingPersonal
import com.lanvino.stubs.xsi.XsiServer
import com.lanvino.stubs.xsi.XsiServer.CallLog
import com.lanvino.stubs.xsi.XsiServer.DirectoryEntry
import com.lanvino.voip.startControllers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import com.lanvino.voip.waitFor
import com.lanvino.voip.setNetwork

@RunWith(RobolectricTestRunner::class)
class BroadworksModuleTest {
    /**
     * These credentials match the XSI username and password that start() writes, so the stub
     * accepts the module until a test changes the password.
     */
    private val server = XsiServer("alice", "secret")
    private val settings = BriaGraph.getSettings()

    @After
    fun stop() = server.close()

    /** Starts the app with a SIP account and BroadWorks on; the gate is open through auto-buy when [open]. */
    private fun start(open: Boolean = true): BroadworksModule {
        settings.set(ESetting.Accounts, """[{"UserName":"alice","Domain":"lanvino.test","Password":"pw"}]""")
        // Turns on the BroadWorks feature, BroadWorks itself and the enterprise directory, which
        // the directory tests rely on.
        listOf(ESetting.FeatureBroadWorks, ESetting.BroadWorksEnabled, ESetting.BroadWorksEnterpriseDirectoryEnabled)
            .forEach { settings.set(it, true) }
        settings.set(ESetting.FeatureAutoBuyBW, open)
        settings.set(ESetting.BroadWorksXsiServer, server.url)
        settings.set(ESetting.BroadWorksXsiUsername, "alice")
        settings.set(ESetting.BroadWorksXsiPassword, "secret")
        // All settings are written before the controllers start, so the module's first fetch
        // already uses the stub's address and credentials.
        startControllers()
        return BriaGraph.broadWorksModule
    }

    /**
     * Seven service fields; waiting until none is null means a response for every service has been
     * applied.
     */
    private fun BroadworksModule.services() = listOf(broadWorksAnywhere, callForwardingAlways, callForwardingBusy,
        callForwardingNoAnswer, dnd, remoteOffice, simultaneousRingPersonal)

    @Test
    fun openGateLoadsTheServicesAndEachOnesSettings() {
        // Only DND and forwarding-always are preset; the other services keep the stub's defaults
        // and must come back as default objects such as CallForwardingBusy().
        server.set("DoNotDisturb", "active", "true")
        server.set("CallForwardingAlways", "active", "true")
        server.set("CallForwardingAlways", "forwardToPhoneNumber", "5551000")
        val module = start()
        waitFor { module.services().all { it != null } }

        // The module keeps the service list in the stub's order, compared by name.
        assertEquals(server.services, module.availableServicesManagement.map { it.name })
        assertEquals(DoNotDisturb(active = true), module.dnd)
        assertEquals(CallForwardingAlways(true, "5551000"), module.callForwardingAlways)
        assertEquals(CallForwardingBusy(), module.callForwardingBusy)

        // A change refused for an old password is sent again as that change, not as a read.
        settings.set(ESetting.BroadWorksXsiPassword, "old")
        BriaGraph.accounts.registerAll()
        module.pushDnd(DoNotDisturb(false))
        // dropWhile skips everything before the first PUT, so this waits for the refused PUT and
        // its resend; the equality then shows no GET came between or after them.
        waitFor { server.requests.dropWhile { !it.startsWith("PUT") }.size == 2 }
        assertEquals(listOf("PUT services/DoNotDisturb", "PUT services/DoNotDisturb"), server.requests.dropWhile { !it.startsWith("PUT") })
    }

    @Test
    fun closedGateFetchesNothingUntilBothFlagsAndAPurchaseOpenIt() {
        // With auto-buy off and no purchase, the gate stays closed even though both flags are on.
        val module = start(open = false)
        module.fetchAllBroadworksData()
        module.fetchBWServiceManagement()
        // The module's jobs run one at a time: the call is sent after any fetch started before it.
        module.callEnterpriseNumber("5550000")
        // Because the call is queued behind the fetches, its request showing up means any fetch
        // would already have sent its own.
        waitFor { server.requests.isNotEmpty() }
        // Every recorded request being a call shows the closed gate let the enterprise call
        // through but no fetch.
        assertTrue(server.requests.all { it.contains("calls/new") })
        assertFalse(module.isBroadworksFullEnabled())

        // After the purchase, the loop turns each flag off in turn: either one off closes the
        // gate, and both back on with the purchase opens it.
        BriaGraph.billingCtrl.recordPurchase(EBillingItem.BroadWorksFeature)
        for (flag in listOf(ESetting.FeatureBroadWorks, ESetting.BroadWorksEnabled)) {
            settings.set(flag, false)
            assertFalse(module.isBroadworksFullEnabled())
            settings.set(flag, true)
        }
        assertTrue(module.isBroadworksFullEnabled())
        // Registering again after the gate opens loads every service, which the closed-gate start
        // skipped.
        BriaGraph.accounts.registerAll()
        waitFor { module.services().all { it != null } }
    }

    @Test
    fun eachPushReachesTheServerAndAServerErrorIsToasted() {
        val module = start()
        waitFor { module.services().all { it != null } }
        // One push per service, each with distinct numbers so the stub's stored values can be
        // matched to them below.
        module.pushCallForwardingAlways(CallForwardingAlways(true, "5552001"))
        module.pushCallForwardingBusy(CallForwardingBusy(true, "5552002"))
        module.pushCallForwardingNoAnswer(CallForwardingNoAnswer(true, "5552003", 5))
        module.pushDnd(DoNotDisturb(true))
        module.pushRemoteOffice(RemoteOffice(true, "5552004"))
        module.pushSimultaneousRingPersonal(SimultaneousRingPersonal(true, listOf("5552005")))
        module.pushBroadWorksAnywhere(BroadWorksAnywhere(alertAllLocationsForClickToDialCalls = true))
        val home = BroadWorksAnywhereLocation("5553001", "Home", true)
        val anywhere = BroadWorksAnywhere(true, listOf(Location("5553001", "Home")))
        // Location sequence: add 5553001, add 5553002, rename 5553001 to Cottage, delete 5553002,
        // then add 5553001 again, which the stub refuses because it exists.
        module.createBWBroadWorksAnywhereLocation(home, anywhere)
        module.createBWBroadWorksAnywhereLocation(BroadWorksAnywhereLocation("5553002"), anywhere)
        module.setBroadWorksAnywhereLocation(home.copy(description = "Cottage"), "5553001", anywhere)
        module.deleteBWBroadWorksAnywhereLocation(Location("5553002"), anywhere)
        module.createBWBroadWorksAnywhereLocation(home, anywhere)
        // Waiting for any toast waits for that refusal, the only error expected in this test.
        waitFor { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("Location 5553001 exists already", ShadowToast.getTextOfLatestToast())
        // Each key is split at '/' into the stub's service name and field. For example
        // "CallForwardingNoAnswer/numberOfRings" reads numberOfRings of CallForwardingNoAnswer,
        // expected "5". The key also serves as the failure message.
        mapOf("CallForwardingAlways/forwardToPhoneNumber" to "5552001", "CallForwardingBusy/forwardToPhoneNumber" to "5552002",
            "CallForwardingNoAnswer/numberOfRings" to "5", "DoNotDisturb/active" to "true",
            "RemoteOffice/remoteOfficeNumber" to "5552004", "SimultaneousRingPersonal/simRingLocations" to "5552005",
            "BroadWorksAnywhere/alertAllLocationsForClickToDialCalls" to "true").forEach { (setting, value) ->
            assertEquals(setting, value, server.setting(setting.substringBefore('/'), setting.substringAfter('/')))
        }
        // Only 5553001 remains after the delete, and its description is the renamed one.
        assertEquals(listOf("5553001"), server.locations.keys.toList())
        assertEquals("Cottage", server.locations.getValue("5553001").getValue("description").textContent)
        // The module's stored BroadWorksAnywhere ends equal to the aggregate passed with the
        // location calls.
        assertEquals(anywhere, module.broadWorksAnywhere)
    }

    @Test
    fun directoryLoadsAllPagesFiltersAndCallsThroughTheServer() {
        // 200 numbered users plus bob make 201 entries, which at 100 a page takes three pages.
        repeat(200) { server.directory.add(DirectoryEntry("u$it", "First$it", "Last$it", "55510$it", "$it")) }
        server.directory.add(DirectoryEntry("bob", "Bob", "Builder", "5559999", mobile = "5550042"))
        val module = start()
        waitFor { module.getDirectoryDataList().size == 201 }

        // Pages start at 1, 101 and 201 with 100 results each; distinct() lets a page be requested
        // more than once.
        assertEquals(listOf(1, 101, 201).map { "GET directories/Enterprise?start=$it&results=100" },
            server.requests.filter { "Enterprise" in it }.distinct())
        // The filter ignores case: "BUILDER" matches bob's last name.
        assertEquals(listOf("bob"), module.getDirectoryDataList("BUILDER").map { it.userId })
        // It also matches inside the mobile number: "0042" occurs only in bob's 5550042, since the
        // other numbers run from 555100 to 55510199.
        assertEquals(listOf("bob"), module.getDirectoryDataList("0042").map { it.userId })
        // The part from '@' on is dropped and the leading + kept, so the stub is asked to call
        // +15551234.
        module.callEnterpriseNumber("+15551234@lanvino.test")
        waitFor { server.calls.isNotEmpty() }
        assertEquals(listOf("+15551234"), server.calls)
    }

    @Test
    fun aFailedPageKeepsTheOldDirectory() {
        // 150 entries fill two pages, starting at 1 and 101.
        repeat(150) { server.directory.add(DirectoryEntry("u$it", "First$it", "Last$it", "55510$it")) }
        val module = start()
        // The module's jobs run one at a time: a call is placed after the jobs started before it ended.
        fun awaitJobs() = server.calls.size.let { calls -> module.callEnterpriseNumber("5559999"); waitFor { server.calls.size > calls } }
        waitFor { module.getDirectoryDataList().size == 150 }
        awaitJobs()
        server.directory.add(DirectoryEntry("bob", "Bob", "Builder", "5559999"))
        // Only the second page fails on the reload, so keeping the first page alone would give 100
        // entries and a full reload 151.
        server.failing.add("GET directories/Enterprise?start=101")
        val sent = server.requests.size
        module.fetchContactData()
        awaitJobs()

        // Confirms the failing page was actually requested during the reload.
        assertTrue(server.requests.drop(sent).any { it.startsWith("GET directories/Enterprise?start=101") })
        // The size stays 150: the partial result is dropped and the earlier list kept.
        assertEquals(150, module.getDirectoryDataList().size)
    }

    @Test
    fun callLogLoadsServesTheOfflineCopyDeletesAndCountsMissedCalls() {
        // Timestamps rise with the id, and two of the four entries are missed calls.
        server.callLogs.addAll(listOf(CallLog("1", "placed", "5551001", "Ann", "2024-05-01T10:00:00.000Z"),
            CallLog("2", "received", "5551002", "Ben", "2024-05-01T11:00:00.000Z"),
            CallLog("3", "missed", "5551003", "Cid", "2024-05-01T12:00:00.000Z"),
            CallLog("4", "missed", "5551004", "Dee", "2024-05-01T13:00:00.000Z")))
        val module = start()
        waitFor { module.availableServicesManagement.isNotEmpty() }
        val dao = BriaGraph.callLogRepo
        val logs = dao.getAll().test()
        waitFor { logs.values().lastOrNull()?.size == 4 }
        val loaded = logs.values().last()
        // The repository lists the loaded entries newest first.
        assertEquals(listOf("4", "3", "2", "1"), loaded.map { it.externalId })
        // Both missed calls count as unread until markAllRead.
        assertEquals(2, dao.getCountOfUnreadMissedCalls().blockingFirst())
        dao.markAllRead().blockingAwait()
        assertEquals(0, dao.getCountOfUnreadMissedCalls().blockingFirst())

        // Offline and after destroy(), a put still brings a new emission, served without any call
        // log request to the stub.
        setNetwork(false)
        dao.destroy()
        // "CallLogs" matches both the enhanced and the basic call log paths, so this counts every
        // call log request.
        val requests = server.requests.count { "CallLogs" in it }
        val emitted = logs.values().size
        dao.put(CallLogEntity())
        waitFor { logs.values().size > emitted }
        // The list emitted after the put is still the four server entries in the same order.
        assertEquals(listOf("4", "3", "2", "1"), logs.values().last().map { it.externalId })
        assertEquals(requests, server.requests.count { "CallLogs" in it })

        setNetwork(true)
        // Deleting the oldest entry sends a DELETE with its type and id; deleting a type sends one
        // DELETE for that type, leaving only received call 2 on the stub.
        dao.delete(loaded.last())
        dao.delete(CallType.MISSED)
        waitFor { server.callLogs.map { it.id } == listOf("2") }
        assertTrue(server.requests.containsAll(listOf("DELETE directories/EnhancedCallLogs/placed/1", "DELETE directories/EnhancedCallLogs/missed")))
    }

    @Test
    fun aLateSubscriberIsFirstSentTheLoadedLog() {
        server.callLogs.add(CallLog("5", "placed", "5551005", "Fay", "2024-05-02T10:00:00.000Z"))
        val module = start()
        waitFor { module.availableServicesManagement.isNotEmpty() }
        val logs = BriaGraph.callLogRepo.getAll().test()
        waitFor { logs.values().lastOrNull()?.size == 1 }
        // The reload that a new subscriber starts fails, so only the current list can reach it first;
        // the failed reload then serves and keeps that list.
        server.failing.addAll(listOf("GET directories/EnhancedCallLogs", "GET directories/CallLogs"))
        val late = BriaGraph.callLogRepo.getAll().test()
        waitFor { late.values().size == 2 }
        assertEquals(listOf(logs.values().last(), logs.values().last()), late.values())
        // The loaded list is also kept in the BroadWorksCallLogsHistory setting, which holds the
        // entry's number.
        assertTrue("5551005" in settings.getStr(ESetting.BroadWorksCallLogsHistory)!!)
    }

    @Test
    fun aFailedEnhancedLogFallsBackToTheBasicOne() {
        server.callLogs.add(CallLog("7", "missed", "5551007", "Eve", "2024-05-02T10:00:00.000+02:00"))
        // Only the enhanced log fails, and the enterprise call log flag is set before start.
        server.failing.add("GET directories/EnhancedCallLogs")
        settings.set(ESetting.BroadWorksEnterpriseCallLog, true)
        start()
        val logs = BriaGraph.callLogRepo.getAll().test()
        waitFor { logs.values().lastOrNull()?.size == 1 }
        // The basic log's "missed" entry with a +02:00 offset still loads as a MISSED call.
        assertEquals(CallType.MISSED, logs.values().last().single().callType)
        BriaGraph.callLogRepo.deleteAll()
        waitFor { server.callLogs.isEmpty() }
        // Deletion then goes to the basic log path as well.
        assertTrue("DELETE directories/CallLogs" in server.requests)
    }
}
