package com.lanvino.voip.ui.main.misc

import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.ui.main.contacts.genband.GenbandCallModeScreen
import com.lanvino.voip.ui.main.contacts.genband.GenbandDialerScreen
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartScreen
import com.lanvino.voip.ui.main.settings.helpdesk.HelpDeskScreen
import com.lanvino.voip.ui.main.settings.webview.WebViewScreen
import com.lanvino.voip.ui.wizard.screens.BluetoothPermissionsScreen
import com.lanvino.voip.ui.wizard.screens.CallHeadScreen
import com.lanvino.voip.ui.wizard.screens.LocationPermissionScreen
import com.lanvino.voip.ui.wizard.screens.LocationServicesScreen
import com.lanvino.voip.ui.wizard.screens.MicrophonePermissionScreen
import com.lanvino.voip.ui.wizard.screens.PhoneStateScreen
import com.lanvino.voip.ui.wizard.screens.WhatsNewScreen

/** The screens that MainActivity shows. */
enum class EMainScreenList(override val screenClass: Class<out AbstractScreen<*, *>>) : IScreenEnum {
    WEB_VIEW(WebViewScreen::class.java),
    WIZARD_BLUETOOTH_PERMISSIONS(BluetoothPermissionsScreen::class.java),
    WIZARD_CALL_HEAD(CallHeadScreen::class.java),
    WIZARD_LOCATION_PERMISSION(LocationPermissionScreen::class.java),
    WIZARD_LOCATION_SERVICES(LocationServicesScreen::class.java),
    WIZARD_MICROPHONE_PERMISSION(MicrophonePermissionScreen::class.java),
    WIZARD_PHONE_STATE(PhoneStateScreen::class.java),
    WHATS_NEW(WhatsNewScreen::class.java),
    DIALER(GenbandDialerScreen::class.java),
    GENBAND_CALL_MODE_SCREEN(GenbandCallModeScreen::class.java),
    QUICK_START(QuickStartScreen::class.java),
    HELP_DESK(HelpDeskScreen::class.java),
}
