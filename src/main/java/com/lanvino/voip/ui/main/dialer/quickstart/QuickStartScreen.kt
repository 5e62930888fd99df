/*
 * Offers the dialer's quick start actions as a column of buttons and reports how each one ended.
 * The presenter holds the list, and on ITEM_LIST_CHANGED showItems rebuilds all buttons from it. A
 * click goes to a presenter method chosen by the item's kind; for built-in items, execute picks
 * it. Outcomes return as events: success closes the holder dialog, failure shows an alert, and
 * calendar or link data goes to the calendar app or the clipboard.
 */
package com.lanvino.voip.ui.main.dialer.quickstart

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.CalendarContract
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.databinding.QuickStartScreenBinding
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartDataProvider.EQuickStartItem
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartDataProvider.Item

/** The quick start actions of the dialer, one button each, for the number the dialer holds. */
class QuickStartScreen : AbstractScreen<QuickStartPresenter, QuickStartScreenBinding>() {
    /**
     * Carried by EXECUTION_FINISHED. The title and message are shown only when success is false.
     */
    class Result(val success: Boolean, val title: String, val message: String)

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = QuickStartScreenBinding.inflate(inflater)

    override fun getPresenterClass() = QuickStartPresenter::class.java

    override fun getTitle(): String = getString(R.string.tQuickStart)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The number comes from the opening bundle under PHONE_NUMBER. Without one, the presenter
        // gets an empty string.
        presenter.setPhoneNumber(savedInstanceState?.getString(PHONE_NUMBER) ?: "")
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe(this)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type) {
            QuickStartPresenter.Events.ITEM_LIST_CHANGED -> showItems()
            QuickStartPresenter.Events.SHOW_INFO -> toastShort(event.data as String)
            QuickStartPresenter.Events.EXECUTION_FINISHED -> {
                val result = event.data as Result
                // On success the screen closes the dialog that holds it. On failure it stays open
                // behind the alert.
                if (result.success) dismissScreenHolderDialog()
                else AlertDialog.Builder(activity).setTitle(result.title).setMessage(result.message).show()
            }
            // Opens the calendar's insert screen with the presenter's text as the description of
            // the new event.
            QuickStartPresenter.Events.CALENDAR_INFO_READY -> activity.startActivity(
                Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.DESCRIPTION, event.data as String))
            QuickStartPresenter.Events.COPY_VCCS_URL_READY -> {
                // Copies the conference link with a label, then confirms with a toast.
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.tConferenceLink), event.data as String))
                toastShort(getString(R.string.tConferenceLinkCopied))
            }
            QuickStartPresenter.Events.SHOW_MAX_CALLS_REACHED_DIALOG ->
                AlertDialog.Builder(activity).setMessage(R.string.tMaxCallsReached).show()
            QuickStartPresenter.Events.DISMISS_ACTIONS_DIALOG -> dismissScreenHolderDialog()
        }
    }

    private fun showItems() {
        val list: LinearLayout = binding.quickStartItems
        // Old buttons are removed first, so repeated ITEM_LIST_CHANGED events do not add
        // duplicates.
        list.removeAllViews()
        presenter.getItems().forEach { item ->
            val button = Button(activity)
            when (item) {
                is Item.Builtin -> {
                    // Built-in buttons show the enum constant's name exactly as written, such as
                    // CallBack.
                    button.text = item.item.name
                    button.onClick { execute(item.item) }
                }
                is Item.Custom -> {
                    button.text = item.item.displayText
                    // The icon is placed to the left of the text only when the map knows the
                    // item's icon string. Otherwise the button has no icon.
                    QuickStartCustomItemIconMap.mapStringToId(item.item.icon)?.let { button.setCompoundDrawablesWithIntrinsicBounds(it, 0, 0, 0) }
                    button.onClick { presenter.executeCustomQuickStartItem(item.item) }
                }
                is Item.StarCode -> {
                    button.text = item.code
                    button.onClick {
                        // Whether a connected call exists is read at click time, not when the
                        // button is built.
                        presenter.callStarCode(item.code, BriaGraph.phoneCtrl.activeCall?.state == CallInfo.ECallState.ACTIVE)
                    }
                }
            }
            list.addView(button)
        }
    }

    /**
     * The four conference items have their own presenter methods. Every other built-in item goes
     * through executeQuickStartItem.
     */
    private fun execute(item: EQuickStartItem) {
        when (item) {
            EQuickStartItem.StartConference -> presenter.executeStartCollabConference()
            EQuickStartItem.HostConference -> presenter.startCollabAsHost()
            EQuickStartItem.ScheduleConference -> presenter.executeScheduleCollabConference()
            EQuickStartItem.CopyConferenceLink -> presenter.executeCopyConferenceLinkToClipboard()
            else -> presenter.executeQuickStartItem(item)
        }
    }

    companion object {
        /** The number that the dialer holds. */
        const val PHONE_NUMBER = "PHONE_NUMBER"
    }
}
