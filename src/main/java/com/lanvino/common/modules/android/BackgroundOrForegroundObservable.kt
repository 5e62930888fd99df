package com.lanvino.common.modules.android

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether an activity of the app is started (Foreground) or none is (Background). */
class BackgroundOrForegroundObservable(application: Application) {
    private val startedActivities = HashSet<Activity>()
    private val state = MutableStateFlow(BackgroundOrForegroundState.Background)

    val stateFlow: StateFlow<BackgroundOrForegroundState> = state

    val currentState: BackgroundOrForegroundState
        get() = state.value

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities.add(activity)
                state.value = BackgroundOrForegroundState.Foreground
            }

            override fun onActivityStopped(activity: Activity) {
                startedActivities.remove(activity)
                if (startedActivities.isEmpty()) state.value = BackgroundOrForegroundState.Background
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
