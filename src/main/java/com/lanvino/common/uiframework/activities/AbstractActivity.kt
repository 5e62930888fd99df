package com.lanvino.common.uiframework.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum

/**
 * An activity that shows one screen at a time over its own home view. The screen is started and
 * stopped with the activity; Up or back closes it and shows the home view again.
 */
abstract class AbstractActivity : AppCompatActivity() {
    private lateinit var container: FrameLayout
    private lateinit var homeView: View
    private var screen: AbstractScreen<*, *>? = null
    private var screenBundle: Bundle? = null
    private var homeTitle: CharSequence? = null

    private val closeScreenOnBack = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            closeScreen()
        }
    }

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

    fun showScreen(which: IScreenEnum, bundle: Bundle?) {
        closeScreen()
        val newScreen = which.screenClass.getDeclaredConstructor().newInstance()
        newScreen.create(this, null, bundle)
        screen = newScreen
        screenBundle = bundle
        homeView.visibility = View.GONE
        container.addView(newScreen.binding.root)
        title = newScreen.getTitle() ?: homeTitle
        supportActionBar?.setDisplayHomeAsUpEnabled(
            newScreen.getToolbarNavigationAction() == AbstractScreen.ToolbarNavigationAction.Up)
        closeScreenOnBack.isEnabled = true
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) newScreen.onStart(bundle)
    }

    fun closeScreen() {
        val current = screen ?: return
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) current.onStop(true)
        current.destroy()
        container.removeView(current.binding.root)
        screen = null
        homeView.visibility = View.VISIBLE
        title = homeTitle
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        closeScreenOnBack.isEnabled = false
    }

    override fun onStart() {
        super.onStart()
        screen?.onStart(screenBundle)
    }

    override fun onStop() {
        screen?.onStop(isFinishing)
        super.onStop()
    }

    override fun onDestroy() {
        screen?.destroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home && screen != null) {
            closeScreen()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
