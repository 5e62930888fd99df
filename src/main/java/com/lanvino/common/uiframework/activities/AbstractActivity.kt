package com.lanvino.common.uiframework.activities

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.lanvino.common.permission.PermissionHelper
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import java.lang.ref.WeakReference

/**
 * An activity that shows screens over its own home view. Screens stack: the top one shows and is
 * started with the activity; Up or back closes it and shows the one below, or the home view.
 */
abstract class AbstractActivity : AppCompatActivity() {
    private class Entry(val screen: AbstractScreen<*, *>, val bundle: Bundle?)

    private lateinit var container: FrameLayout
    private lateinit var homeView: View
    private val stack = ArrayList<Entry>()
    private val liveScreens = ArrayList<AbstractScreen<*, *>>()
    private var homeTitle: CharSequence? = null

    private val closeScreenOnBack = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            closeScreen()
        }
    }

    private val isStarted: Boolean
        get() = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    /** The view shown while no screen is open. */
    abstract fun createHomeView(): View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        homeTitle = title
        container = FrameLayout(this)
        homeView = createHomeView()
        container.addView(homeView)
        setContentView(container)
        onBackPressedDispatcher.addCallback(this, closeScreenOnBack)
    }

    /** Opens a screen over the one that shows; [bundle] is handed to its onCreate and onStart. */
    fun showScreen(which: IScreenEnum, bundle: Bundle?) {
        stack.lastOrNull()?.let { top ->
            if (isStarted) top.screen.onStop(false)
            top.screen.binding.root.visibility = View.GONE
        }
        val screen = createScreen(which, bundle)
        stack.add(Entry(screen, bundle))
        container.addView(screen.binding.root)
        showTop()
    }

    /** Closes the screen that shows. */
    fun closeScreen() {
        val top = stack.removeLastOrNull() ?: return
        if (isStarted) top.screen.onStop(true)
        destroyScreen(top.screen)
        container.removeView(top.screen.binding.root)
        showTop()
    }

    /** Creates a screen of this activity, shown here or in a dialog; [destroyScreen] ends it. */
    fun createScreen(which: IScreenEnum, bundle: Bundle?): AbstractScreen<*, *> {
        val screen = which.screenClass.getDeclaredConstructor().newInstance()
        screen.create(this, which, bundle)
        liveScreens.add(screen)
        return screen
    }

    fun destroyScreen(screen: AbstractScreen<*, *>) {
        if (liveScreens.remove(screen)) screen.destroy()
    }

    /** Hands [message] to each screen of this activity that [receiver] names. */
    fun deliverMessage(message: Bundle, receiver: IScreenEnum, sender: IScreenEnum) {
        liveScreens.filter { it.screenEnum == receiver }.forEach { it.onNewMessage(message, sender) }
    }

    private fun showTop() {
        val top = stack.lastOrNull()
        homeView.visibility = if (top == null) View.VISIBLE else View.GONE
        title = top?.screen?.getTitle() ?: homeTitle
        supportActionBar?.setDisplayHomeAsUpEnabled(
            top?.screen?.getToolbarNavigationAction() == AbstractScreen.ToolbarNavigationAction.Up)
        closeScreenOnBack.isEnabled = top != null
        if (top != null) {
            top.screen.binding.root.visibility = View.VISIBLE
            if (isStarted) top.screen.onStart(top.bundle)
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) top.screen.onResume()
        }
    }

    override fun onStart() {
        super.onStart()
        stack.lastOrNull()?.let { it.screen.onStart(it.bundle) }
    }

    override fun onResume() {
        super.onResume()
        stack.lastOrNull()?.screen?.onResume()
        focused = WeakReference(this)
    }

    override fun onPause() {
        if (focused.get() === this) focused = WeakReference(null)
        super.onPause()
    }

    override fun onStop() {
        stack.lastOrNull()?.screen?.onStop(isFinishing)
        super.onStop()
    }

    override fun onDestroy() {
        liveScreens.toList().forEach { destroyScreen(it) }
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home && stack.isNotEmpty()) {
            closeScreen()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private var focused = WeakReference<Activity>(null)

        /** The activity of the app that is resumed, if any. */
        @JvmStatic
        fun getFocusedActivity(): Activity? = focused.get()
    }
}
