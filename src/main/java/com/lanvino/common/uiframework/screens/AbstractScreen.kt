package com.lanvino.common.uiframework.screens

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.widget.PopupMenu
import androidx.viewbinding.ViewBinding
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterObserver

/**
 * A screen: its views come from [inflateLayoutAndGetBinding], its presenter from
 * [getPresenterClass]. The hosting activity (or a [ScreenHolderDialog]) creates it with the
 * screen's bundle, starts it while it shows and stops it again.
 */
abstract class AbstractScreen<P : AbstractPresenter, B : ViewBinding> : IPresenterObserver {
    enum class ToolbarNavigationAction { Up, Default }

    /** Opens screens over this one: `coordinator.flow(bundle).goTo(screen)`. */
    inner class Coordinator {
        inner class Flow(private val bundle: Bundle?) {
            fun goTo(which: IScreenEnum) {
                host.showScreen(which, bundle)
            }
        }

        fun flow(bundle: Bundle?) = Flow(bundle)
    }

    lateinit var activity: Activity
        private set
    lateinit var presenter: P
        private set
    lateinit var binding: B
        private set
    lateinit var screenEnum: IScreenEnum
        private set

    /** The screen that this one was shown for; null for a screen that the activity shows itself. */
    var parent: AbstractScreen<*, *>? = null
        internal set

    /** The dialog that holds this screen, if a dialog does. */
    var holderDialog: ScreenHolderDialog? = null

    val coordinator = Coordinator()

    private val host: AbstractActivity
        get() = activity as AbstractActivity

    abstract fun inflateLayoutAndGetBinding(inflater: LayoutInflater): B

    abstract fun getPresenterClass(): Class<out P>

    open fun getTitle(): String? = null

    open fun getToolbarNavigationAction(): ToolbarNavigationAction = ToolbarNavigationAction.Default

    /** [savedInstanceState] holds the bundle that the screen was opened with. */
    open fun onCreate(savedInstanceState: Bundle?) {}

    open fun onStart(savedInstanceState: Bundle?) {}

    open fun onResume() {}

    open fun onStop(finishing: Boolean) {}

    /** Keeps what the screen needs to come back as it was. */
    open fun onSaveState(stateBundle: Bundle) {}

    open fun onDestroy() {}

    open fun recolorViews(branding: Branding) {}

    /** A message from another screen, or the result of a screen shown for a result. */
    open fun onNewMessage(message: Bundle, sender: IScreenEnum) {}

    /** The dialog that shows [whichScreen] for a result; null shows it in a plain holder dialog. */
    open fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? = null

    /** The dialog that [showDialog] shows for [which]. */
    open fun createDialog(which: Int, data: Bundle?): Dialog? = null

    fun showDialog(which: Int, data: Bundle?) {
        createDialog(which, data)?.show()
    }

    fun showPopupMenu(menu: PopupMenu) {
        menu.show()
    }

    fun isInTabletMode(): Boolean = activity.resources.configuration.smallestScreenWidthDp >= 600

    fun getString(@StringRes id: Int): String = activity.getString(id)

    fun toastShort(text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    fun toastLong(text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }

    fun sendMessage(message: Bundle, receiver: IScreenEnum) {
        host.deliverMessage(message, receiver, screenEnum)
    }

    /** Shows [whichScreen] in a dialog; what it publishes comes back through [onNewMessage]. */
    fun showScreenForResult(whichScreen: IScreenEnum, data: Bundle) {
        val dialog = createDialogForResult(whichScreen, data)
            ?: ScreenHolderDialog.builder(activity).screen(whichScreen).bundle(data).build()
        dialog.resultReceiver = this
        dialog.show()
    }

    fun publishResult(result: Bundle) {
        holderDialog?.resultReceiver?.onNewMessage(result, screenEnum)
    }

    fun dismissScreenHolderDialog() {
        holderDialog?.dismiss()
    }

    /** Creates the presenter and the views, then calls [onCreate] and [recolorViews]. */
    fun create(activity: Activity, which: IScreenEnum, bundle: Bundle?) {
        this.activity = activity
        this.screenEnum = which
        presenter = getPresenterClass().getDeclaredConstructor().newInstance()
        presenter.onCreate()
        binding = inflateLayoutAndGetBinding(activity.layoutInflater)
        onCreate(bundle)
        recolorViews(BriaGraph.getBranding())
    }

    fun destroy() {
        onDestroy()
        presenter.onDestroy()
    }
}
