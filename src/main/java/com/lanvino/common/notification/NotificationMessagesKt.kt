/*
 * Resolves the bitmap and display name a message notification shows for a conversation. XMPP
 * conversations look up their participant among the XMPP buddies. SIP and SMS kinds take the first
 * participant's address, look it up through the supplied contact finder and turn its Avatar into a
 * bitmap. Missing avatars fall back to the default avatar drawable.
 */
package com.lanvino.common.notification

import android.content.Context
import android.graphics.BitmapFactory
import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData.Kind.Sip
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData.Kind.Sms
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData.Kind.SmsApi
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData.Kind.Xmpp
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.ui.Avatar
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.ParticipantsSet

private const val TAG = "NotificationMessagesKt"

fun getAvatarAndDisplayNameForNotifications(
        context: Context,
        getString: (resId: Int) -> String,
        xmppBuddies: XmppBuddies,
        findContactByNumber: (number: String?) -> FindContactResult?,
        imConversationData: ImConversationData
) = with(imConversationData) {
    when (kind) {
        Xmpp -> {
            val xmppChatParticipantKey = BuddyKeyUtils.getXmppChatParticipantKeyFromBuddyKey(
                    participants
            )

            // Without a participant key the avatar is null, and the raw participants string, or an
            // empty string, becomes the name.
            if (xmppChatParticipantKey == null) {
                Log.bug(TAG, "No key for $participants")
                AvatarAndDisplayNameForNotifications(null, participants.orEmpty())
            } else {
                val buddy = xmppBuddies.getBuddy(xmppChatParticipantKey)
                // An unknown buddy, or one without an icon or name, falls back to the default
                // avatar and the JID's raw value.
                AvatarAndDisplayNameForNotifications(
                        buddy?.avatarIcon
                                ?: BitmapFactory.decodeResource(context.resources,
                                                                R.drawable.default_avatar),
                        buddy?.formattedNames?.nameForDisplay ?:
                        xmppChatParticipantKey.jid.rawValue
                )
            }
        }

        Sip, Sms, SmsApi -> {
            val participant = ParticipantsSet(participants).first
            val remoteAddress = participant?.remoteAddress

            val contact = findContactByNumber(remoteAddress)

            val avatar = contact?.avatar
                    ?: Avatar.None

            with(avatar) {
                val bitmap = getBitmapFromAvatar(context, this)
                // The name falls back from the contact name to the raw address to an empty string;
                // for SmsApi without a contact name, the part before '@' is used, e.g.
                // 5551234@gateway becomes 5551234.
                var displayName: String = contact?.displayName ?: remoteAddress ?: ""
                if (kind == SmsApi && contact?.displayName == null) {
                    displayName = remoteAddress?.substringBefore('@') ?: displayName
                }

                AvatarAndDisplayNameForNotifications(bitmap, displayName)
            }
        }
    }
}


/**
 * Uri avatars are loaded by Glide synchronously, blocking the calling thread; any failure is
 * logged and replaced by the default avatar.
 */
private fun getBitmapFromAvatar(context: Context, avatar: Avatar) = when (avatar) {
    is Avatar.None -> BitmapFactory.decodeResource(context.resources,
                                                   R.drawable.default_avatar)
    is Avatar.Bitmap -> avatar.bitmap
    is Avatar.Uri -> try {
        GlideApp.with(context)
                .asBitmap()
                .load(avatar.uri)
                .submit()
                .get()
    } catch (e: Throwable) {
        Log.fail(TAG, e)
        BitmapFactory.decodeResource(context.resources, R.drawable.default_avatar)
    }
}
