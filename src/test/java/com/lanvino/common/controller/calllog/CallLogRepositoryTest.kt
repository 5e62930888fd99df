/*
 * Tests the call log repository and the PTT call log repository under Robolectric. The repository
 * is taken lazily from BriaGraph after startControllers, so a test can write settings first and
 * start the controllers by touching repo. Rows are built with entry() and checked through the Rx
 * getters with blocking calls or test observers. Tests poll with waitFor where work happens in the
 * background. They cover ended calls, the 200-row cap, per-owner rows, remote sync mirroring and
 * the cleanup run on a backend switch.
 */
package com.lanvino.common.controller.calllog

import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.stubs.remotesync.RemoteSyncServer
import com.lanvino.voip.startControllers
import com.lanvino.voip.waitFor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CallLogRepositoryTest {
    /**
     * First access starts the controllers; a test that needs settings in place writes them and
     * then touches repo.
     */
    private val repo by lazy { startControllers().let { BriaGraph.callLogRepo } }
    private val settings by lazy { BriaGraph.getSettings() }

    /**
     * Defaults: no owner, the current time and no recording file.
     */
    private fun entry(type: CallType, owner: String = "", date: Long = System.currentTimeMillis(), file: String = "") =
        CallLogEntity().apply { callType = type; this.owner = owner; this.date = date; recordFileName = file }

    /**
     * Call types in the order getAll emits, which is newest first.
     */
    private fun types() = repo.getAll().blockingFirst().map { it.callType }

    @Test
    fun callsThatEndGoIntoTheLogAndUnreadMissedCallsCountUntilMarkedRead() {
        settings.set(ESetting.Accounts, """[{"UserName":"alice","Domain":"lanvino.test"}]""")
        // Touching repo here starts the controllers after the account has been written.
        repo
        BriaGraph.phoneCtrl.call("5551234", null, "Ann", "test")
        // The placed call is ended by the far end; the incoming call is ended before it is
        // answered, which logs it as missed.
        BriaGraph.sipPhone.conversations.last().remoteEnd()
        BriaGraph.sipPhone.receiveCall(BriaGraph.sipPhone.accounts.single(), "sip:5559876@lanvino.test").remoteEnd()
        waitFor { repo.getCount().blockingGet() == 2 }

        // Newest first: the missed call came last.
        assertEquals(listOf(CallType.MISSED, CallType.PLACED), types())
        assertEquals("5559876", repo.getLast(CallType.MISSED).blockingGet().number)
        assertEquals(1, repo.getCountOfUnreadMissedCalls().blockingFirst())
        assertEquals(1, runBlocking { repo.getCountOfUnreadMissedCallsFlow("").first() })
        assertEquals(listOf("5559876"), repo.getUnreadMissedCalls().blockingFirst().map { it.number })
        repo.markAllRead().blockingAwait()
        assertEquals(0, repo.getCountOfUnreadMissedCalls().blockingFirst())
    }

    @Test
    fun putKeepsTheNewest200AndEachDeleteRemovesOnlyItsRows() {
        // 201 placed rows dated 1 to 201, then a missed row at 1000 and two received rows at 1001
        // and 1002. That makes 204 rows, of which the newest 200 are kept, so dates 1 to 4 are
        // dropped and the oldest left is 5.
        repo.put((1..201L).map { entry(CallType.PLACED, date = it) }).blockingGet()
        val newest = repo.put(entry(CallType.MISSED, date = 1000)).blockingGet()
        repo.put(listOf(entry(CallType.RECEIVED, date = 1001), entry(CallType.RECEIVED, date = 1002))).blockingGet()
        assertEquals(200, repo.getCount().blockingGet())
        assertEquals(5L, repo.getAll().blockingFirst().minOf { it.date })

        // The id returned by put finds the missed row again for deletion.
        repo.delete(repo.get(newest).blockingGet()).blockingGet()
        // The first row is the newest, received at 1002; the other received row and the placed
        // rows remain.
        repo.delete(repo.getAll().blockingFirst().take(1)).blockingGet()
        assertEquals(listOf(CallType.RECEIVED, CallType.PLACED), types().distinct())
        repo.delete(CallType.PLACED).blockingGet()
        assertEquals(listOf(CallType.RECEIVED), types())
        repo.deleteAll().blockingGet()
        assertEquals(0, repo.getCount().blockingGet())
    }

    @Test
    fun eachOwnerSeesOnlyItsRowsAndTheListFollowsTheOwner() {
        // Each row keeps the owner it was put with, independent of settings.owner at the time.
        repo.put(listOf(entry(CallType.PLACED, "alice"), entry(CallType.MISSED, "bob"))).blockingGet()
        settings.owner = "alice"
        val lists = repo.getAll().test()
        waitFor { lists.values().lastOrNull()?.map { it.callType } == listOf(CallType.PLACED) }
        // Bob's missed call is not counted for alice.
        assertEquals(0, repo.getCountOfUnreadMissedCalls().blockingFirst())

        settings.owner = "bob"
        // The open list switches to bob's row when the owner changes, without a new subscription.
        waitFor { lists.values().last().map { it.callType } == listOf(CallType.MISSED) }
        // deleteAll removes only the current owner's rows, so alice's row is left.
        repo.deleteAll().blockingGet()
        settings.owner = "alice"
        assertEquals(1, repo.getCount().blockingGet())
        lists.dispose()
    }

    @Test
    fun remoteSyncRestoresAnEmptyLogAndMirrorsWhatIsPut() = RemoteSyncServer().use { server ->
        server.callLogs["alice"] = mutableListOf(com.google.gson.Gson().toJsonTree(entry(CallType.RECEIVED, "alice")).asJsonObject)
        repo
        settings.owner = "alice"
        settings.set(ESetting.RemoteSyncServerUrl, server.url)
        settings.set(ESetting.FeatureRemoteSync, true)
        settings.set(ESetting.UseCallHistoryStrettoSync, true)
        // Once the three sync settings are on, the empty local log is filled from the stub.
        waitFor { repo.getCount().blockingGet() == 1 }

        // With history sync on, a put is mirrored to the stub at once.
        repo.put(entry(CallType.MISSED, "alice").apply { number = "5550001" }).blockingGet()
        assertEquals("5550001", server.callLogs.getValue("alice").last()["number"].asString)
        // With it off, puts stay local: the stub keeps two entries while the repository has three.
        settings.set(ESetting.UseCallHistoryStrettoSync, false)
        repo.put(entry(CallType.PLACED, "alice")).blockingGet()
        assertEquals(2, server.callLogs.getValue("alice").size)
        assertEquals(3, repo.getCount().blockingGet())
    }

    @Test
    fun aBackendSwitchDropsConferencesWithoutCollaborationAndShortOrOldRecordings() {
        val old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40)
        // Each file gets a duration through the Robolectric metadata shadow, keyed by its path: 2
        // s, 60 s and 60 s.
        val files = mapOf("short.m4a" to 2000, "long.m4a" to 60000, "old.m4a" to 60000).mapValues { (name, millis) ->
            File(BriaGraph.application.getExternalFilesDir(null), name).apply {
                writeText("audio")
                ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, millis.toString())
            }
        }
        repo.put(listOf(entry(CallType.CONFERENCE), entry(CallType.PLACED, file = "short.m4a"),
            entry(CallType.PLACED, file = "long.m4a"), entry(CallType.RECEIVED, date = old, file = "old.m4a"))).blockingGet()
        // Recordings under 5 seconds or older than 30 days are deleted: short.m4a at 2 s and
        // old.m4a at 40 days go, while long.m4a stays.
        settings.set(ESetting.AutoDeleteRecordingsUnderS, 5)
        settings.set(ESetting.AutoDeleteRecordingsOlderThanD, 30)
        // Turning on remote sync starts the switch.
        settings.set(ESetting.FeatureRemoteSync, true)

        // Four rows become three: only the conference row is removed, while the two rows whose
        // files were deleted stay.
        waitFor { repo.getCount().blockingGet() == 3 && !files.getValue("old.m4a").exists() }
        assertEquals(mapOf("short.m4a" to false, "long.m4a" to true, "old.m4a" to false), files.mapValues { it.value.exists() })
        // Of the remaining rows only one still names a recording file.
        assertEquals(listOf("long.m4a"), repo.getAll().blockingFirst().map { it.recordFileName }.filter { it.isNotEmpty() })
    }

    @Test
    fun pttLogKeeps200UpdatesDeletesAndCountsUnseenMissedCalls() {
        // Reading repo first starts the controllers.
        val ptt = repo.let { BriaGraph.pttCallLogRepo }
        fun call(type: PttCallType, date: Long) = PttCallLogEntity().apply { this.type = type; this.date = date }
        // 200 incoming rows and then a missed row dated 500 exceed the cap by one; the missed row,
        // being newest, is kept and counted as unseen.
        ptt.add((1..200L).map { call(PttCallType.INCOMING, it) }).blockingGet()
        val missed = ptt.add(call(PttCallType.MISSED, 500)).blockingGet()
        assertEquals(200, ptt.changes().blockingFirst().size)
        assertEquals(1, ptt.countOfUnseenMissedLogs().blockingFirst())

        ptt.update(ptt.getById(missed).blockingGet().apply { name = "Sales" }).blockingGet()
        assertEquals("Sales", ptt.getAllByType(PttCallType.MISSED).blockingGet().single().name)
        ptt.markAllAsSeen().blockingAwait()
        assertEquals(0, runBlocking { ptt.countOfUnseenMissedLogsFlow("").first() })
        ptt.deleteById(missed).blockingAwait()
        ptt.deleteAllByType(PttCallType.INCOMING).blockingAwait()
        assertTrue(ptt.changes().blockingFirst().isEmpty())
        // After the deletes the id finds nothing: getById completes empty.
        assertTrue(ptt.getById(missed).isEmpty.blockingGet())
    }
}
