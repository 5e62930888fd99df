package com.lanvino.common.startup

import com.lanvino.common.BriaApplication
import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.wizard.WizardManager
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Prepares what MainActivity needs at its start, counting each step that is done. The count replays
 * its latest value to a late subscriber.
 */
class MainActivityDependencies(private val application: BriaApplication) {
    private val steps = BehaviorSubject.createDefault(0)

    fun initialize() {
        if (steps.value != 0) return
        BriaGraph.setWizardManager(WizardManager(application, BriaGraph.getSettings()))
        steps.onNext(1)
        BriaGraph.setOnboardingModule(OnboardingModule(application, BriaGraph.getSettings()))
        steps.onNext(2)
    }

    companion object {
        @JvmStatic
        fun getStepsObservable(): Observable<Int> = BriaGraph.mainActivityDependencies.steps
    }
}
