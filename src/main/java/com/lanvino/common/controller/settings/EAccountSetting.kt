package com.lanvino.common.controller.settings

/** The settings of one account, each with the value it has until one is stored. */
enum class EAccountSetting(val defaultValue: String) {
    AccountType("Sip"),
    UserName(""),
    Domain(""),
    Password(""),
    DisplayName(""),
    Enabled("true"),
    DialPrefix(""),
    VoiceMailNumber(""),
    PullCallCode("*11"),
    PushToVoipCode("*12"),
    GenbandAccEnableCallGrabber("false"),
    GenbandCallGrabberCode("*13"),
    GenbandAccEnableMeetMeConference("false"),
    GenbandMeetMeNumber(""),
    GenbandAccWifiCallingMode("0"),
    GenbandMobileDataCallingMode("0"),
    BwUserName(""),
    BwPassword(""),
    IsIMPresence("true"),
    IsSMS("true"),
    RemoteSyncEnabled("false"),
}
