// Stand-in for Firebase Cloud Messaging's push message (see FirebaseMessagingService.kt): its data.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
