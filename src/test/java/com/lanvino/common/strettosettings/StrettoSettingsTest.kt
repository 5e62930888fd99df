/*
 * Checks that Push-to-talk channel settings are posted to the user-setting server only once
 * StrettoUserSettingUrl is set, and that restoreDefaults posts a reset and empties the settings
 * the server holds.
 */
package com.lanvino.common.strettosettings

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.stubs.provisioning.UserSettingServer
import com.lanvino.voip.startControllers
import com.lanvino.voip.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StrettoSettingsTest {
    private val settings = Settings.get(RuntimeEnvironment.getApplication())

    @Test
    fun pttChannelSettingsAndTheResetReachTheServerOnlyWhileItsUrlIsSet() = UserSettingServer("alice", "secret").use { server ->
        startControllers()
        BriaGraph.provisioning.login("alice", "secret")
        // This value is set while the URL is still unset, so it is never posted; the posts below
        // hold only the later two-channel value.
        settings.set(ESetting.PttPinnedChannels, """["sales"]""")
        settings.set(ESetting.StrettoUserSettingUrl, server.url)
        settings.set(ESetting.PttPinnedChannels, """["sales","support"]""")
        settings.set(ESetting.PttDisabledChannelsInCustomSettings, """["night"]""")
        settings.set(ESetting.PttLocalDefaultChannel, "sales")
        waitFor { server.settings.size == 3 }
        BriaGraph.strettoSettings.restoreDefaults()
        waitFor { server.posts.size == 4 }
        val path = "branding/settings_data/push_to_talk"
        // The JSON array ["sales","support"] is posted as the comma list sales,support under the
        // push_to_talk path, and the reset comes last as all=reset.
        assertEquals(listOf("$path/ptt_pinned_channels=sales,support", "$path/ptt_disabled_channels=night",
            "$path/ptt_default_channel=sales", "all=reset"), server.posts)
        assertTrue(server.settings.isEmpty())
    }
}
