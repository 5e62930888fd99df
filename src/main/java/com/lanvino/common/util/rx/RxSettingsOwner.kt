package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** The settings owner as a stream: the current owner to each subscriber, then every new one. */
class RxSettingsOwner(private val settings: Settings) {
    private val owner = BehaviorSubject.createDefault(settings.owner ?: "")
    // Kept as a field because settings only holds a weak reference to it
    private val ownerObserver = ISettingsOwnerObserver { owner.onNext(settings.owner ?: "") }

    val behaviorObservable: Observable<String> = owner.distinctUntilChanged()

    init {
        settings.attachWeakOwnerObserver(ownerObserver)
    }
}
