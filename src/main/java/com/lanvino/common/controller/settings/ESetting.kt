package com.lanvino.common.controller.settings

import com.lanvino.common.controller.settings.core.types.SettingType
import com.lanvino.common.uiframework.theme.ESelectedTheme

/** The app's settings, each with its type and the value it has until one is stored. */
enum class ESetting(val type: SettingType, val defaultValue: String) {
    FeatureRecolorNavigationBar(SettingType.Bool, "true"),
    FeatureAddGpsSipHeader(SettingType.Bool, "false"),
    ColorNavBar(SettingType.Str, "#1565C0"),
    ColorBrandTint(SettingType.Str, "#1565C0"),
    BluetoothPermissionsNeverShow(SettingType.Bool, "false"),
    CallHeadNeverShow(SettingType.Bool, "false"),
    LocationPermissionNeverShow(SettingType.Bool, "false"),
    LocationServicesNeverShow(SettingType.Bool, "false"),
    MicrophonePermissionNeverShow(SettingType.Bool, "false"),
    PhoneStateRequestPermission(SettingType.Bool, "false"),
    WhatsNewComplete(SettingType.Bool, "false"),
    WizardTweak(SettingType.Bool, "false"),
    OnboardingServerUrl(SettingType.Str, ""),
    FeaturePermitClearTextTraffic(SettingType.Bool, "false"),
    HelpUrl(SettingType.Str, "help.lanvino.com"),
    SelectedTheme(SettingType.Enum(ESelectedTheme::class.java), "SystemDefault"),
    Accounts(SettingType.Str, "[]"),
    StripDash(SettingType.Bool, "true"),
    MaxCallsAllowed(SettingType.Int, "2"),
    FeatureGenband(SettingType.Bool, "false"),
    FeatureCollaboration(SettingType.Bool, "false"),
    CollaborationServerUrl(SettingType.Str, ""),
    QuickStartCustomItems(SettingType.Str, "[]"),
    StarCodes(SettingType.Str, ""),
    FeatureRemoteDebug(SettingType.Bool, "true"),
    RemoteDebugConsoleAddress(SettingType.Str, ""),
    ContactNamesArrangement(SettingType.Enum(com.lanvino.common.controller.contacts.ContactNamesArrangement::class.java), "FirstNameThenLastName"),
    ContactsSortBy(SettingType.Enum(com.lanvino.common.controller.contacts.ContactsSortBy::class.java), "FirstName"),
    ColorBrandDefault(SettingType.Str, "#1565C0"),
}
