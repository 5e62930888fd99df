/*
 * Shows one screen inside a dialog. onCreate has the host create the screen, links it to this
 * dialog and to resultReceiver, and uses its views as content; onStart starts it with the bundle,
 * and onStop stops it and has the host destroy it. resultReceiver must be set before show(), since
 * onCreate copies it into the screen's parent, as AbstractScreen.showScreenForResult does.
 */
package com.lanvino.common.uiframework.dialogs

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Window
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum

/** A dialog that shows one screen, started while the dialog shows. */
class ScreenHolderDialog private constructor(
    private val host: AbstractActivity,
    style: Int,
    private val which: IScreenEnum,
    private val showTitle: Boolean,
    private val bundle: Bundle?,
) : Dialog(host, style) {
    /** The screen that gets what the held screen publishes. */
    var resultReceiver: AbstractScreen<*, *>? = null

    private var screen: AbstractScreen<*, *>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, so this runs first.
        if (!showTitle) requestWindowFeature(Window.FEATURE_NO_TITLE)
        val held = host.createScreen(which, bundle)
        held.holderDialog = this
        held.parent = resultReceiver
        screen = held
        setContentView(held.binding.root)
        if (showTitle) setTitle(held.getTitle())
    }

    override fun onStart() {
        super.onStart()
        screen?.onStart(bundle)
    }

    override fun onStop() {
        screen?.let {
            it.onStop(true)
            host.destroyScreen(it)
        }
        // The screen is made only in onCreate, so it stays null after this unless onCreate runs
        // again.
        screen = null
        super.onStop()
    }

    class Builder(private val activity: Activity) {
        private var which: IScreenEnum? = null
        private var style = 0
        private var showTitle = false
        private var bundle: Bundle? = null

        fun screen(which: IScreenEnum) = apply { this.which = which }
        fun style(style: Int) = apply { this.style = style }
        fun showTitle(showTitle: Boolean) = apply { this.showTitle = showTitle }
        fun bundle(bundle: Bundle?) = apply { this.bundle = bundle }

        /**
         * which!! throws when screen() was never called, and the cast throws when the activity is
         * not an AbstractActivity.
         */
        fun build() = ScreenHolderDialog(activity as AbstractActivity, style, which!!, showTitle, bundle)
    }

    companion object {
        @JvmStatic
        fun builder(activity: Activity) = Builder(activity)
    }
}
