/*
 * The three account types: Sip, Xmpp and SmsApi.
 */
package com.lanvino.common.controller.settings.branding

enum class EAccountType { Sip, Xmpp, SmsApi }
