/*
 * Runs the SNS notification flow end to end against a local SnsServer stub, and checks the
 * response parser on its own. The first test enables the feature, points SnsPostUrl at the stub
 * and registers a push token before login, so the subscribe at login carries that token. It then
 * collects the eventData of each handled notification and checks their order, the effect of
 * pushes, and logout. The second test feeds JSON strings straight to
 * parseNotificationsFromHttpSubscribeResponse.
 */
package com.lanvino.common.sns

import com.google.firebase.messaging.RemoteMessage
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sns.SnsHttpApi.Companion.parseNotificationsFromHttpSubscribeResponse
import com.lanvino.common.sns.SnsHttpApi.HttpResponseNotification
import com.lanvino.stubs.sns.SnsServer
import com.lanvino.voip.startControllers
import com.lanvino.voip.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SnsHttpApiTest {
    private val settings = Settings.get(RuntimeEnvironment.getApplication())

    @Test
    fun loginSubscribesPushesResubscribeAndLogoutUnsubscribes() = SnsServer("alice@example.org", "secret").use { server ->
        settings.set(ESetting.FeatureStrettoNotificationService, true)
        settings.set(ESetting.StrettoNotificationServiceEnabled, true)
        settings.set(ESetting.SnsPostUrl, server.url)
        startControllers()
        val push = Robolectric.buildService(PushMessagingService::class.java).create().get()
        push.onNewToken("token1")
        val handled = CopyOnWriteArrayList<String>()
        BriaGraph.snsCommandHandler.commands.subscribe { handled.add(it.eventData) }
        // Queued out of date order: the stub answers with date 200 and then date 100, yet the
        // assertion below expects "first" (100) before "second" (200), so notifications are
        // handled in eventDate order.
        server.queue("message", 200, "second")
        server.queue("message", 100, "first")
        BriaGraph.provisioning.login("alice@example.org", "secret")
        waitFor { handled.size == 2 }
        assertEquals(listOf("first", "second"), handled)
        assertEquals(listOf("token1"), server.subscribed.values.toList())

        // Only a push with content subscribes again; a notification older than the last one handled is dropped.
        server.queue("message", 150, "late")
        server.queue("message", 300, "third")
        // The first push carries only sns=true and the second adds content-available; the final
        // command list shows that only the second one produced a SUBSCRIBE.
        for (data in listOf(mapOf("sns" to "true"), mapOf("sns" to "true", "content-available" to "true")))
            push.handleIntent(RemoteMessage.Builder("sns@fcm.googleapis.com").setData(data).build().toIntent().setAction("com.google.android.c2dm.intent.RECEIVE"))
        // Only "third" (date 300) arrives, because "late" has date 150, which is below the 200
        // already handled.
        waitFor { handled.size == 3 }
        assertEquals(listOf("first", "second", "third"), handled)

        BriaGraph.provisioning.logout()
        waitFor { server.subscribed.isEmpty() }
        // One SUBSCRIBE comes from login, one from the push with content, and the UNSUBSCRIBE from
        // logout.
        assertEquals(listOf("SUBSCRIBE", "SUBSCRIBE", "UNSUBSCRIBE"), server.commands)
    }

    @Test
    fun aMalformedEntryOrAnErrorCodeEmptiesTheWholeBatch() {
        val ok = """{"errorCode":"OK","notifications":[{"eventType":"m","eventDate":"5","eventData":"d"},
            {"eventType":"m","eventDate":6,"eventData":"e"}]}"""
        // eventDate parses to the same kind of value whether it is sent as the string "5" or as
        // the number 6.
        assertEquals(listOf(HttpResponseNotification("m", 5, "d"), HttpResponseNotification("m", 6, "e")),
            parseNotificationsFromHttpSubscribeResponse(ok))
        assertEquals(emptyList<HttpResponseNotification>(), parseNotificationsFromHttpSubscribeResponse(ok.replace("\"eventData\":\"e\"", "\"data\":\"e\"")))
        assertEquals(emptyList<HttpResponseNotification>(), parseNotificationsFromHttpSubscribeResponse(ok.replace("OK", "DENIED")))
    }
}
