package com.lanvino.common

import android.app.Application
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.ClientConfig
import com.lanvino.common.startup.MainActivityDependencies
import com.lanvino.common.uiframework.theme.Theme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class BriaApplication : Application() {
    /** Set while the app is closing; a launch then finishes at once. */
    @Volatile
    var isApplicationShuttingDown = false

    /** Lives as long as the process; the app's long-running collectors run in it. */
    val applicationScope: CoroutineScope = MainScope()

    override fun onCreate() {
        super.onCreate()
        BriaGraph.application = this
        BriaGraph.setClientConfig(ClientConfig(this))
        BriaGraph.controllerAndSipStackInitializer = ControllerAndSipStackInitializer(this)
        BriaGraph.mainActivityDependencies = MainActivityDependencies(this)
        // Before any activity starts, so that the splash counts as the foreground.
        BriaGraph.backgroundOrForegroundObservable = BackgroundOrForegroundObservable(this)
        BriaGraph.theme = Theme(this, this::getString, applicationScope, Settings.get(this))
        BriaGraph.theme.applyThemeAndTrackTheSetting(this)
    }
}
