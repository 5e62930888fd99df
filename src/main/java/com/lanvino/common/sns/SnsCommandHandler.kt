package com.lanvino.common.sns

import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * What an event of the notification service does in the app: each one is logged and published on
 * [commands], where the parts of the app that act on its event type take it.
 */
class SnsCommandHandler {
    data class Command(val eventType: String, val eventData: String, val eventDate: Long)

    private val subject = PublishSubject.create<Command>().toSerialized()
    val commands: Observable<Command> = subject

    fun handleNotification(eventType: String, eventData: String, eventDate: Long) {
        Log.i(TAG, "Event $eventType of $eventDate")
        subject.onNext(Command(eventType, eventData, eventDate))
    }

    companion object {
        private const val TAG = "SnsCommandHandler"
    }
}
