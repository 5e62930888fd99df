/*
 * Each processor starts with the permission state read at construction and is refreshed on every
 * activity resume through callbacks registered on the application, so a grant made in settings or
 * in a dialog shows up once the app is back in front. Only a changed value is emitted, and a new
 * subscriber gets the latest value at once.
 */
package com.lanvino.common.permission

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.processors.BehaviorProcessor

/**
 * The location permissions as streams: each emits whether the permission is held, again each time
 * an activity of the app resumes (as it does when a permission request closes).
 */
class PermissionsObservable(application: Application, private val permissionChecker: PermissionChecker) {
    val accessFineLocation: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(permissionChecker.accessFineLocation)
    val accessCoarseLocation: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(permissionChecker.accessCoarseLocation)

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                update(accessFineLocation, permissionChecker.accessFineLocation)
                update(accessCoarseLocation, permissionChecker.accessCoarseLocation)
            }

            // The remaining callbacks are required by the interface and do nothing.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private fun update(processor: BehaviorProcessor<Boolean>, granted: Boolean) {
        // Comparing first stops repeated resumes from emitting the same state again: true then
        // true emits once.
        if (processor.value != granted) processor.onNext(granted)
    }
}
