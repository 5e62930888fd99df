package com.lanvino.common.startup

import com.lanvino.common.BriaApplication
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.theme.Theme
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Prepares what MainActivity needs, counting each step that is done. The count replays its latest
 * value to a late subscriber.
 */
class MainActivityDependencies(private val application: BriaApplication) {
    private val steps = BehaviorSubject.createDefault(0)

    fun initialize() {
        if (steps.value != 0) return
        val theme = Theme(application, application::getString, application.applicationScope, BriaGraph.getSettings())
        BriaGraph.theme = theme
        steps.onNext(1)
        theme.applyThemeAndTrackTheSetting(application)
        steps.onNext(2)
    }

    companion object {
        @JvmStatic
        fun getStepsObservable(): Observable<Int> = BriaGraph.mainActivityDependencies.steps
    }
}
