package com.lanvino.common.uiframework.screens

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.viewbinding.ViewBinding
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterObserver

/**
 * A screen: its views come from [inflateLayoutAndGetBinding], its presenter from
 * [getPresenterClass]. The hosting activity creates it with the screen's bundle, starts it while the
 * activity is started and stops it again.
 */
abstract class AbstractScreen<P : AbstractPresenter, B : ViewBinding> : IPresenterObserver {
    enum class ToolbarNavigationAction { Up, Default }

    lateinit var activity: Activity
        private set
    lateinit var presenter: P
        private set
    lateinit var binding: B
        private set

    /** The screen that holds this one; null for a screen that the activity shows itself. */
    var parent: AbstractScreen<*, *>? = null
        private set

    abstract fun inflateLayoutAndGetBinding(inflater: LayoutInflater): B

    abstract fun getPresenterClass(): Class<out P>

    open fun getTitle(): String? = null

    open fun getToolbarNavigationAction(): ToolbarNavigationAction = ToolbarNavigationAction.Default

    /** [savedInstanceState] holds the bundle that the screen was opened with. */
    open fun onCreate(savedInstanceState: Bundle?) {}

    open fun onStart(savedInstanceState: Bundle?) {}

    open fun onStop(finishing: Boolean) {}

    fun getString(@StringRes id: Int): String = activity.getString(id)

    fun toastShort(text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    /** Creates the presenter and the views, then calls [onCreate]. */
    fun create(activity: Activity, parent: AbstractScreen<*, *>?, bundle: Bundle?) {
        this.activity = activity
        this.parent = parent
        presenter = getPresenterClass().getDeclaredConstructor().newInstance()
        presenter.onCreate()
        binding = inflateLayoutAndGetBinding(activity.layoutInflater)
        onCreate(bundle)
    }

    fun destroy() {
        presenter.onDestroy()
    }
}
