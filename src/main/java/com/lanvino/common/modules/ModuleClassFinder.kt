package com.lanvino.common.modules

import android.app.Service
import com.lanvino.common.util.ControllersService

/** Names the classes of the app's components, for code that starts them. */
class ModuleClassFinder private constructor() {
    fun getServiceClass(): Class<out Service> = ControllersService::class.java

    companion object {
        private val instance = ModuleClassFinder()

        @JvmStatic
        fun getInstance(): ModuleClassFinder = instance
    }
}
