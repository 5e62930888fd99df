/*
 * Reads the contact name arrangement and sort order from settings. The Current getters read
 * settings on each call, and current combines both values into a formatter. Each access to an
 * Observable getter builds a new Observable. Each subscription to it attaches its own observer for
 * that one setting.
 */
package com.lanvino.common.controller.contacts

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.Observable

/** The name arrangement and sort order that the settings choose, now and as they change. */
class CommonNameFormatterHolder(private val settings: Settings) {
    val contactNamesArrangementCurrent: ContactNamesArrangement
        get() = settings.getEnum(ESetting.ContactNamesArrangement, ContactNamesArrangement::class.java)

    val contactsSortByCurrent: ContactsSortBy
        get() = settings.getEnum(ESetting.ContactsSortBy, ContactsSortBy::class.java)

    val contactNamesArrangement: Observable<ContactNamesArrangement>
        get() = observe(ESetting.ContactNamesArrangement) { contactNamesArrangementCurrent }

    val contactsSortBy: Observable<ContactsSortBy>
        get() = observe(ESetting.ContactsSortBy) { contactsSortByCurrent }

    val current: ContactNameFormatter
        get() = ContactNameFormatter(contactNamesArrangementCurrent, contactsSortByCurrent)

    private fun <T : Any> observe(setting: ESetting, read: () -> T): Observable<T> = Observable.create { emitter ->
        val observer = ISettingsObserver { emitter.onNext(read()) }
        // The observer is attached before the first emission, so a change made just after the read
        // is still emitted.
        settings.attachWeakObserver(observer, setOf(setting))
        emitter.setCancellable { settings.detachObserver(observer) }
        // A new subscriber gets the current value at once, not only after the next change.
        emitter.onNext(read())
    }
}
