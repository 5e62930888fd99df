/*
 * Robolectric tests of the LDAP directory tab and the LDAP module against a local LdapServer.
 * Settings select the feature, server and root DN. start() then picks on-demand or automatic
 * search, starts the controllers and appends every state the LDAP client reports to states.
 * Because the client returns to Disconnected after each search, searchCycle counts Disconnected
 * entries to tell when a search has finished. waitWhileTimePasses advances the main looper clock
 * so that the delayed connect can run. The server is closed after each test.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.counterpath.sdk.SipLdapApi
import com.counterpath.sdk.handler.SipLdapHandler
import com.counterpath.sdk.pb.Ldap
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.stubs.ldap.LdapServer
import com.lanvino.voip.R
import com.lanvino.voip.assertCallAndMessageNamed
import com.lanvino.voip.click
import com.lanvino.voip.idle
import com.lanvino.voip.startControllers
import com.lanvino.voip.startMainActivity
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.contacts.tabscreen.LdapDirectoryTabPresenter
import com.lanvino.voip.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class LdapDirectoryTest {
    private val server = LdapServer()
    /**
     * Applied when the test object is built, so every test starts from these values and changes
     * only what it needs before calling start.
     */
    private val settings = BriaGraph.getSettings().apply {
        set(ESetting.FeatureLdap, true)
        set(ESetting.LdapEnabled, true)
        set(ESetting.LdapServer, server.address)
        set(ESetting.LdapRootDN, LdapServer.PEOPLE_DN)
    }
    /**
     * The names in the order the tab shows the full list. Tests compare against this order
     * exactly.
     */
    private val everyone = listOf("Ann Lee", "Johanna Brown", "John Smith", "Zoe Adams")
    private lateinit var activity: MainActivity
    /**
     * Filled only by the handler registered in start, in the order the client reports states.
     */
    private val states = mutableListOf<Ldap.LdapState>()

    @After
    fun stopServer() = server.close()

    /** Starts the app with LDAP searching on demand or automatically, and follows its LDAP client's state. */
    private fun start(onDemand: Boolean) {
        // Written before startControllers, like the other settings.
        settings.set(ESetting.LdapSearchOnDemand, onDemand)
        startControllers()
        SipLdapApi.get(BriaGraph.sipPhone).addHandler(object : SipLdapHandler.SipLdapHandlerAdapter() {
            override fun onStateChanged(api: SipLdapApi?, evt: Ldap.onStateChangedEvent) {
                states.add(evt.ldapState)
            }
        })
    }

    private fun openLdapTab() {
        activity = startMainActivity()
        activity.window.decorView.click(activity.getString(R.string.tContacts))
        activity.window.decorView.click(activity.getString(R.string.tLdapDirectory))
    }

    /** Runs [action] and waits until the LDAP client is disconnected again, as it is after each search. */
    private fun searchCycle(action: () -> Unit) {
        // The baseline count is taken before action, so a Disconnected from an earlier search
        // cannot end the wait. For example, with one already recorded, the wait ends only at the
        // second.
        val disconnects = states.count { it == Ldap.LdapState.Disconnected }
        action()
        waitFor { states.count { it == Ldap.LdapState.Disconnected } > disconnects }
    }

    /** Waits while the clock runs, so that work delayed on the main looper (the connect) happens. */
    private fun waitWhileTimePasses(condition: () -> Boolean) = waitFor {
        // Each poll moves the clock forward 100 ms and runs any task that comes due, then checks
        // condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    private fun type(text: String) = activity.findViewById<EditText>(R.id.contact_root_search).setText(text)

    private val description get() = activity.findViewById<TextView>(R.id.ldap_directory_screen_desc)

    private fun names(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.ldap_directory_layout_recycler)
        // A hidden list counts as empty, so rows left behind an error or a no-results message are
        // never read as results.
        if (!list.isShown) return emptyList()
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun connectsWhenTheNetworkComes() {
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        // No active network at start.
        connectivity.setActiveNetworkInfo(null)
        start(onDemand = false)
        openLdapTab()
        // After the description shows, two more seconds of clock pass. No state change is recorded
        // at all, meaning no connection was tried without a network.
        waitWhileTimePasses { description.isShown }
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        assertEquals(listOf<Ldap.LdapState>(), states)

        // A connected Wi-Fi network is reported and the connectivity broadcast is sent. The
        // automatic search then runs and fills the list.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitWhileTimePasses { names().isNotEmpty() }
        assertEquals(everyone, names())
    }

    @Test
    fun searchesOnDemandAndShowsTheResults() {
        start(onDemand = true)
        openLdapTab()
        searchCycle { type("jo") }
        assertEquals(listOf("Johanna Brown", "John Smith"), names())
    }

    @Test
    fun automaticModeFiltersTheCachedListLocally() {
        start(onDemand = false)
        openLdapTab()
        waitWhileTimePasses { names().isNotEmpty() }
        assertEquals(everyone, names())
        // The server is closed before filtering, so the results below can only come from the
        // cached list. "jo" matches two first names, and "ad" matches the last name Adams.
        server.close()
        type("jo")
        assertEquals(listOf("Johanna Brown", "John Smith"), names())
        type("ad")
        assertEquals(listOf("Zoe Adams"), names())
        // With the display, first and last name filters all off, "jo" no longer matches any cached
        // entry.
        listOf(ESetting.LdapFilterDisplayName, ESetting.LdapFilterFirstName, ESetting.LdapFilterLastName).forEach { settings.set(it, false) }
        type("jo")
        assertEquals(listOf<String>(), names())
    }

    @Test
    fun aBadServerOrSearchShowsItsError() {
        // The address of a server that was started and then closed has nothing listening, which
        // leads to the connection error.
        settings.set(ESetting.LdapServer, LdapServer().apply { close() }.address)
        start(onDemand = true)
        openLdapTab()
        type("jo")
        waitFor { description.text == activity.getString(R.string.tLdapConnectionError) }

        settings.set(ESetting.LdapServer, server.address)
        // The server is right but the root DN does not exist on it, so the search fails. The
        // progress view is hidden and the client ends Disconnected.
        settings.set(ESetting.LdapRootDN, "ou=nowhere,dc=lanvino,dc=com")
        type("joh")
        waitFor { description.text == activity.getString(R.string.tLdapSearchError) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ldap_directory_screen_progress).visibility)
        waitFor { states.last() == Ldap.LdapState.Disconnected }
    }

    @Test
    fun noResultsWhenNothingMatches() {
        // This setting holds a filter expression here. No entry has that title, so the automatic
        // search returns nothing and the no-results text shows.
        settings.set(ESetting.LdapSearchBaseDN, "(title=Nobody)")
        start(onDemand = false)
        openLdapTab()
        // The wait for the first state sits inside searchCycle, so it completes only after that
        // search's Disconnected.
        searchCycle { waitWhileTimePasses { states.isNotEmpty() } }
        assertEquals(listOf<String>(), names())
        assertEquals(activity.getString(R.string.tNoResults), description.text)
    }

    @Test
    fun aCallAndAMessageFromAPersonsNumberShowTheirName() {
        // A SIP account is needed for the incoming call and message that the helper below creates.
        settings.set(ESetting.Accounts, """[{"UserName":"me","Domain":"lanvino.com"}]""")
        start(onDemand = false)
        openLdapTab()
        waitWhileTimePasses { names().isNotEmpty() }
        // The helper is given 5550102 and expects the name John Smith for it, which comes from the
        // directory loaded above.
        assertCallAndMessageNamed("5550102", "John Smith")
    }

    @Test
    fun searchFilterFollowsTheSettings() {
        start(onDemand = true)
        val ldap = BriaGraph.ldapModule!!
        // Runs the query on the module directly, without the UI, and returns the first names of
        // its directory list after the search cycle ends.
        fun found(text: String): List<String> {
            searchCycle { ldap.startQueryToServer(text) }
            return ldap.directoryList().map { it.firstName }
        }
        // "Smith John" finds John while display-name matching is on, and finds nothing once it is
        // off. "Jo(" finds nothing.
        assertEquals(listOf("John"), found("Smith John"))
        assertEquals(listOf<String>(), found("Jo("))
        settings.set(ESetting.LdapFilterDisplayName, false)
        assertEquals(listOf<String>(), found("Smith John"))
        // Turning on email matching lets "ann.lee" find Ann. The base DN filter then narrows "jo"
        // to Johanna.
        settings.set(ESetting.LdapFilterEmail, true)
        assertEquals(listOf("Ann"), found("ann.lee"))
        settings.set(ESetting.LdapSearchBaseDN, "(title=Engineer)")
        assertEquals(listOf("Johanna"), found("jo"))

        val updates = mutableListOf<PresenterEvent>()
        // onCreate is called twice before subscribing, yet one search yields updates. After
        // onDestroy a further search adds none, so exactly one update is counted.
        LdapDirectoryTabPresenter().run {
            onCreate()
            onCreate()
            subscribe { updates.add(it) }
            found("jo")
            waitFor { updates.isNotEmpty() }
            onDestroy()
        }
        found("jo")
        idle()
        assertEquals(1, updates.size)
    }
}
