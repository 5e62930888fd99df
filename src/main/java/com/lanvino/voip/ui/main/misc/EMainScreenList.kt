/*
 * Lists the screens MainActivity can show, each enum constant carrying the AbstractScreen subclass
 * that screenClass returns through IScreenEnum. Code that wants a screen uses a constant, and the
 * screen framework gets the class to build from it.
 */
package com.lanvino.voip.ui.main.misc

import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen
import com.lanvino.voip.ui.main.contacts.ContactRootScreen
import com.lanvino.voip.ui.main.contacts.FavoriteTabScreen
import com.lanvino.voip.ui.main.contacts.XmppBuddyDisplayScreen
import com.lanvino.voip.ui.main.contacts.genband.BuddyRequestActionsScreen
import com.lanvino.voip.ui.main.contacts.genband.FriendEditScreen
import com.lanvino.voip.ui.main.contacts.genband.GenbandCallModeScreen
import com.lanvino.voip.ui.main.contacts.genband.GenbandDialerScreen
import com.lanvino.voip.ui.main.contacts.tabscreen.FriendDirectoryTabScreen
import com.lanvino.voip.ui.main.contacts.tabscreen.FriendTabScreen
import com.lanvino.voip.ui.main.contacts.tabscreen.LdapDirectoryTabScreen
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartScreen
import com.lanvino.voip.ui.main.im.ConvScreen
import com.lanvino.voip.ui.main.settings.helpdesk.HelpDeskScreen
import com.lanvino.voip.ui.main.settings.webview.WebViewScreen
import com.lanvino.voip.ui.shared.pickers.FriendPickerScreen
import com.lanvino.voip.ui.wizard.screens.BluetoothPermissionsScreen
import com.lanvino.voip.ui.wizard.screens.CallHeadScreen
import com.lanvino.voip.ui.wizard.screens.LocationPermissionScreen
import com.lanvino.voip.ui.wizard.screens.LocationServicesScreen
import com.lanvino.voip.ui.wizard.screens.MicrophonePermissionScreen
import com.lanvino.voip.ui.wizard.screens.PhoneStateScreen
import com.lanvino.voip.ui.wizard.screens.WhatsNewScreen

/** The screens that MainActivity shows. */
enum class EMainScreenList(override val screenClass: Class<out AbstractScreen<*, *>>) : IScreenEnum {
    /**
     * Constants are declared in this order, and Kotlin's values() and each constant's ordinal
     * follow it.
     */
    WEB_VIEW(WebViewScreen::class.java),
    /**
     * The WIZARD_ constants all map to screens in the wizard screens package.
     */
    WIZARD_BLUETOOTH_PERMISSIONS(BluetoothPermissionsScreen::class.java),
    WIZARD_CALL_HEAD(CallHeadScreen::class.java),
    WIZARD_LOCATION_PERMISSION(LocationPermissionScreen::class.java),
    WIZARD_LOCATION_SERVICES(LocationServicesScreen::class.java),
    WIZARD_MICROPHONE_PERMISSION(MicrophonePermissionScreen::class.java),
    WIZARD_PHONE_STATE(PhoneStateScreen::class.java),
    /**
     * Maps to a wizard-package screen even though the name has no WIZARD_ prefix.
     */
    WHATS_NEW(WhatsNewScreen::class.java),
    /**
     * The constant's name and its class name differ, so finding a constant by the screen's class
     * name will not match.
     */
    DIALER(GenbandDialerScreen::class.java),
    GENBAND_CALL_MODE_SCREEN(GenbandCallModeScreen::class.java),
    QUICK_START(QuickStartScreen::class.java),
    HELP_DESK(HelpDeskScreen::class.java),
    CONTACT_ROOT_SCREEN(ContactRootScreen::class.java),
    FRIEND_TAB(FriendTabScreen::class.java),
    FRIEND_DIRECTORY_TAB(FriendDirectoryTabScreen::class.java),
    CONTACT_DISPLAY(ContactDisplayScreen::class.java),
    XMPP_BUDDY_DISPLAY(XmppBuddyDisplayScreen::class.java),
    FRIEND_EDIT_SCREEN(FriendEditScreen::class.java),
    GENBAND_BUDDY_REQUEST_ACTIONS(BuddyRequestActionsScreen::class.java),
    FRIEND_PICKER(FriendPickerScreen::class.java),
    /**
     * The conversation screen, the one that shows the message list InstantMessageDataProvider
     * loads.
     */
    CONVERSATION(ConvScreen::class.java),
    LDAP_DIRECTORY_TAB(LdapDirectoryTabScreen::class.java),
    /**
     * Kotlin accepts the trailing comma after the last constant.
     */
    FAVORITE_TAB(FavoriteTabScreen::class.java),
}
