/*
 * A dial pad screen that subclasses build with their own DialerPresenter. onCreate connects the
 * number field: each edit refreshes the suggestion list and switches between it and the background
 * image. It also connects the buttons to the presenter. The presenter answers through events (new
 * number, Genband call mode, error), which onPresenterEvent turns into text, navigation or a
 * toast. Subclasses can change the suggestion layout through updateSuggestionBackground and the
 * keyboard behaviour through shouldStayUnderKeyboard.
 */
package com.lanvino.voip.ui.main.dialer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.afterChange
import com.lanvino.voip.databinding.DialerScreenBinding
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList

/**
 * The dial pad: the number field, with the last number called as a suggestion below it (or the
 * background image while nothing matches), and the call, voicemail and quick start buttons. Call
 * with an empty field fills in the last number called.
 */
abstract class DialerScreen<P : DialerPresenter> : AbstractScreen<P, DialerScreenBinding>() {
    /**
     * Set from the binding in onCreate. It is nullable, so updateSuggestionBackground only changes
     * it when it is set.
     */
    protected var mSuggestionBackgroundImage: ImageView? = null
    private val suggestions = SuggestionAdapter()

    protected val recycler: RecyclerView
        get() = binding.dialerSuggestions

    /**
     * True when the screen is hosted in a dialog (holderDialog is set).
     */
    val isInsideDialog: Boolean
        get() = holderDialog != null

    val isDarkTheme: Boolean
        get() = BriaGraph.theme.isDarkMode()

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = DialerScreenBinding.inflate(inflater)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSuggestionBackgroundImage = binding.dialerSuggestionImage
        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.adapter = suggestions
        val edit = binding.dialerGridPanel.dialerEdit
        // Each change of the field rebuilds the suggestions first and then updates the visibility,
        // so the visibility check sees the new list.
        edit.afterChange {
            suggestions.update(it)
            updateSuggestionBackground()
        }
        // The listener is registered before this setText, so a restored number also updates the
        // suggestions.
        savedInstanceState?.getString(NUMBER_TO_DIAL)?.let { edit.setText(it) }
        binding.dialerCall.onClick {
            // An empty field is not dialled. The press fills in the last number called, and a
            // second press dials it. If there is no last number, setText("") leaves the field
            // empty and nothing happens.
            if (edit.text.isEmpty()) edit.setText(presenter.lastCalled) else presenter.dial(edit.text.toString())
        }
        binding.dialerVoicemail.onClick { presenter.callVoiceMail() }
        binding.dialerEmergency.onClick { presenter.emergency() }
        binding.dialerQuickStart.onClick {
            // Hands over the current text under PHONE_NUMBER, the key that QuickStartScreen reads
            // in its onCreate.
            showScreenForResult(EMainScreenList.QUICK_START, bundleOf(QuickStartScreen.PHONE_NUMBER to edit.text.toString()))
        }
        // This changes the soft input mode of the whole activity window, not only this screen.
        if (shouldStayUnderKeyboard()) activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        // Sets the first state for the case where no number was restored and afterChange has not
        // run yet.
        updateSuggestionBackground()
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
        // Checked at every start, so the voicemail button follows the current primary account's
        // voicemail number.
        val hasVoiceMail = presenter.getVMStatus() == DialerPresenter.EVMStatus.VoiceMail
        binding.dialerVoicemail.visibility = if (hasVoiceMail) View.VISIBLE else View.GONE
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe(this)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type) {
            // Null data gives an empty field, because setText treats null as empty text.
            DialerPresenter.Events.REFRESH_NUMBER_TO_DIAL -> binding.dialerGridPanel.dialerEdit.setText(event.data as String?)
            DialerPresenter.Events.CHOOSE_CALL_MODE ->
                showScreenForResult(EMainScreenList.GENBAND_CALL_MODE_SCREEN, bundleOf("FRIEND_NAME" to event.data))
            DialerPresenter.Events.SHOW_ERROR -> toastShort(event.data as String)
        }
    }

    /** Shows the background image while the field is empty, else the suggestions. */
    open fun updateSuggestionBackground() {
        val empty = binding.dialerGridPanel.dialerEdit.text.isEmpty()
        mSuggestionBackgroundImage?.visibility = if (empty) View.VISIBLE else View.GONE
        recycler.visibility = if (empty) View.GONE else View.VISIBLE
    }

    open fun shouldStayUnderKeyboard(): Boolean = false

    private inner class SuggestionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var items = emptyList<String>()

        fun update(text: String) {
            // At most one suggestion exists: the last number called, kept only when the typed text
            // is part of it but not equal to it. With a last number of 1002, typing 10 shows one
            // row, while typing 1002 or an empty field shows none.
            items = listOf(presenter.lastCalled).filter { text.isNotEmpty() && it.contains(text) && it != text }
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        /**
         * Each row is a bare TextView made in code, with no layout file.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = items[position]
            // A tap copies the suggestion into the field. The text then equals the suggestion, so
            // afterChange empties the list.
            holder.itemView.onClick { binding.dialerGridPanel.dialerEdit.setText(items[position]) }
        }
    }

    companion object {
        /** The number that the dialer opens with. */
        const val NUMBER_TO_DIAL = "NUMBER_TO_DIAL"
    }
}
