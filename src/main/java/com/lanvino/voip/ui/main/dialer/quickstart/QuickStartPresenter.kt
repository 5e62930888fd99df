/*
 * Presenter for the dialer's quick-start menu. It builds a QuickStartDataProvider whose change
 * callback fires ITEM_LIST_CHANGED, and it refreshes that list whenever a view subscribes. User
 * actions arrive through the execute* and call methods, which become PhoneController,
 * GenbandPhoneModule or CollaborationController calls. Results reach the view only as
 * firePresenterEvent calls with an Events value. Dial-based items read the number stored by
 * setPhoneNumber, so it must be called first. Invite-URL requests share the loading flag and one
 * disposable, so a second request is ignored while one is pending.
 */
package com.lanvino.voip.ui.main.dialer.quickstart

import android.annotation.SuppressLint
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.genband.GenbandPhoneModule
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.CustomQuickStartMenuItem
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.genband.ssd.GenbandCallMode
import com.lanvino.common.util.phone.PhoneNumberUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartDataProvider.EQuickStartItem
import io.reactivex.disposables.Disposable

class QuickStartPresenter : AbstractPresenter() {

    companion object {
        private const val TAG = "QuickStartPresenter"
    }

    /**
     * Each of these getters reads BriaGraph on every access instead of keeping a reference.
     */
    private val settings: ISettingsReader<ESetting>
        get() = BriaGraph.getSettings()
    private val accounts: IAccounts
        get() = BriaGraph.accounts
    private val networkStateReceiver: NetworkStateReceiver
        get() = BriaGraph.networkStateReceiver
    private val collaborationController: CollaborationController
        get() = BriaGraph.collaborationController
    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl
    private val genbandPhoneModule: GenbandPhoneModule
        get() = BriaGraph.genbandPhoneModule
    private val broadworksModule: BroadworksModule
        get() = BriaGraph.broadWorksModule

    /**
     * Both invite-URL methods return at once while this is set; it is set when the request
     * subscribes and cleared in its success and error handlers.
     */
    var loading: Boolean = false  // true while an invite URL request is in progress

    /**
     * The callback lets the provider announce list changes on its own, in addition to the event
     * fired after refresh(); the collaborators are read from BriaGraph once, when the presenter is
     * built.
     */
    private val quickStartDataProvider = QuickStartDataProvider(
        { firePresenterEvent(Events.ITEM_LIST_CHANGED) },
        networkStateReceiver, collaborationController,
        settings, accounts, broadworksModule, genbandPhoneModule, phoneCtrl
    )
    /**
     * Set by setPhoneNumber and read by processDial and callBack; it stays null until that call.
     */
    private var mPhoneNumber: String? = null
    /**
     * Holds the latest invite-URL subscription, which is disposed before a new request replaces
     * it.
     */
    private var mInviteDisposable: Disposable? = null

    fun getItems() = quickStartDataProvider.items

    fun setPhoneNumber(phoneNumber: String) {
        mPhoneNumber = phoneNumber
    }

    override fun onDestroy() {
        quickStartDataProvider.dispose()
        super.onDestroy()
    }

    /**
     * Each new subscription rebuilds the item list and fires ITEM_LIST_CHANGED, so the view starts
     * with current items.
     */
    override fun onSubscribe() {
        super.onSubscribe()
        refreshItemList()
    }

    @SuppressLint("CheckResult")
    private fun refreshItemList() {
        with(quickStartDataProvider) {
            refresh()
            firePresenterEvent(Events.ITEM_LIST_CHANGED)
        }
    }

    /**
     * Normalises the stored number (honouring StripDash) and places a prefixed call only if the
     * result is a valid user name or phone number; otherwise it returns false with no event. A
     * failed call shows the controller's last error or a generic message; with Genband enabled, a
     * placed call in either mobile-data client mode also shows a wait notice.
     */
    private fun processDial(): Boolean {
        val stripDash = settings.getBool(ESetting.StripDash)
        val completelyGoodPhoneNumber = PhoneNumberUtils.getCompletelyGoodPhoneNumber(mPhoneNumber, stripDash)
        if (Validator.isValidUserName(completelyGoodPhoneNumber)
            || Validator.isValidPhoneNumber(completelyGoodPhoneNumber)
        ) {
            val callPlaced = phoneCtrl.prefixCall(completelyGoodPhoneNumber, null, null, "dialpad")
            if (!callPlaced) {
                firePresenterEvent(
                    Events.SHOW_INFO,
                    phoneCtrl.lastError?.description ?: getString(R.string.tUnknownError)
                )
            } else if (settings.getBool(ESetting.FeatureGenband)) {
                when (phoneCtrl.genbandSpecificCallCode) {
                    GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_C2DIAL, GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_SSD -> firePresenterEvent(
                        Events.SHOW_INFO,
                        getString(R.string.tCallInProgressWait)
                    )
                    else -> {
                    }
                }
            }
            return callPlaced
        }
        return false
    }

    /**
     * Always returns true whatever the controller does, so executeQuickStartItem never treats
     * CallBack as unhandled.
     */
    fun callBack(): Boolean {
        phoneCtrl.callBack(mPhoneNumber)
        return true
    }

    fun prefixCall(): Boolean {
        return processDial()
    }

    /**
     * Dials the item's code on the primary account and always fires EXECUTION_FINISHED. With no
     * primary account nothing is dialled and success is reported. A failed call is reported as a
     * failure only when the controller has a last error, and the application name becomes the
     * title.
     */
    fun executeCustomQuickStartItem(item: CustomQuickStartMenuItem) {
        val account: Account? = accounts.getPrimaryAccount()
        var errorDescription: String? = null

        if (account != null && !phoneCtrl.call(item.code, account, item.displayText, "dialpad")) {
            phoneCtrl.lastError?.let {
                errorDescription = it.description
            }
        }

        val result = errorDescription?.let {
            Log.e(TAG, "Quick Start failed for item $item")
            val appName = Utils.Build.getApplicationName(context)
            QuickStartScreen.Result(false, appName, it)
        } ?: QuickStartScreen.Result(true, "", "")

        firePresenterEvent(Events.EXECUTION_FINISHED, result)
    }

    fun executeQuickStartItem(item: EQuickStartItem) {
        // This evaluates to true only when PrefixCall or CallBack fails to dial. Every other item,
        // and a successful dial, continues below, where the two dial items are no-ops that still
        // report EXECUTION_FINISHED.
        if (when (item) {
                EQuickStartItem.PrefixCall -> !prefixCall()
                EQuickStartItem.CallBack -> !callBack()
                else -> false
            }
        ) {
            Log.e(TAG, "QuickStartItem $item not handled")
            return
        }

        var errorDescription: String? = null
        var errorTitle: String = getString(R.string.tErrorTitle)
        val account = accounts.getPrimaryAccount()
        var callGrabberEnabled = false
        var meetMeConferenceEnabled = false
        // Genband flags are read only from a registered primary account. Otherwise both stay
        // false, and CallGrabber and MeetMe do nothing yet report success.
        if (account != null && account.state == ERegistrationState.Registered) {
            callGrabberEnabled = account.getBool(EAccountSetting.GenbandAccEnableCallGrabber)
            meetMeConferenceEnabled = account.getBool(EAccountSetting.GenbandAccEnableMeetMeConference)
        }

        when (item) {
            EQuickStartItem.CallGrabber -> {
                if (callGrabberEnabled) {
                    // account is non-null here, because callGrabberEnabled can only be true after
                    // the null check above.
                    genbandPhoneModule.callGrabber(account)
                }
            }

            EQuickStartItem.MeetMe -> {
                if (meetMeConferenceEnabled) {
                    // A non-null return is used as the error description; null means success.
                    errorDescription = phoneCtrl.meetMeConference(account)
                }
            }

            EQuickStartItem.VoiceMail -> {
                account?.let {
                    errorDescription = phoneCtrl.callVoiceMail(account)
                }
            }

            EQuickStartItem.PullCall -> {
                // A missing account counts as a failed pull, and it gets its own title instead of
                // the generic error title.
                if (!(account != null && phoneCtrl.pullCall(account))) {
                    errorDescription = getString(R.string.tPullCallFailed)
                    errorTitle = getString(R.string.tPullCall)
                }
            }

            EQuickStartItem.PushToVoip -> {
                // No error is recorded for this branch, so it always reports success.
                phoneCtrl.pushToVoIP(account)
            }

            EQuickStartItem.PrefixCall, EQuickStartItem.CallBack -> {}

            else -> {
                // Unrecognised items throw in debug mode so they surface early; in other builds
                // they are only logged.
                val message = "Unknown QuickStart item: $item"
                if (BriaGraph.getClientConfig().isDebugMode()) {
                    throw RuntimeException(message)
                }
                Log.w(TAG, message)
            }
        }

        // Any error description turns into a failed Result titled errorTitle; otherwise an empty
        // success Result is sent.
        val result = errorDescription?.let {
            Log.e(TAG, "Quick Start failed for item $item")
            QuickStartScreen.Result(false, errorTitle, it)
        } ?: QuickStartScreen.Result(true, "", "")

        firePresenterEvent(Events.EXECUTION_FINISHED, result)
    }

    fun executeStartCollabConference() {
        collaborationController.tryToJoinCollabConference(null, "dialpad")
    }

    @SuppressLint("CheckResult")
    fun executeScheduleCollabConference() {
        if (loading)
            return

        mInviteDisposable?.dispose()
        // The success value is destructured as a pair. This method sends the second component as
        // the calendar URL, while the clipboard method below sends the first.
        mInviteDisposable = collaborationController.rx().getInviteUrl()
            .doOnSubscribe { loading = true }
            .subscribe({ (_, url) ->
                firePresenterEvent(Events.CALENDAR_INFO_READY, url)
                loading = false
            }, { fail ->
                loading = false
                Log.fail(TAG, "ScheduleCollabConference: ", fail)
            })
    }

    @SuppressLint("CheckResult")
    fun executeCopyConferenceLinkToClipboard() {
        if (loading)
            return

        mInviteDisposable?.dispose()
        mInviteDisposable = collaborationController.rx().getInviteUrl()
            .doOnSubscribe { loading = true }
            .subscribe({ (vccsUrl, _) ->
                loading = false
                firePresenterEvent(Events.COPY_VCCS_URL_READY, vccsUrl)
            }, { fail ->
                loading = false
                Log.e(TAG, "CopyConferenceLinkToClipboard: ", fail)
            })
    }

    fun hasConference(): Boolean = collaborationController.hasConferenceCall()

    fun startCollabAsHost() {
        collaborationController.startCollaboration(null, "dialpad")
    }

    /**
     * With isDtmf set, the number is sent as tones on the active call, and nothing happens if
     * there is none. Otherwise a new call is placed unless the call count already meets
     * MaxCallsAllowed. For example, with a limit of 2 and 2 calls, the max-calls dialog is shown
     * instead.
     */
    fun callStarCode(number: String, isDtmf: Boolean) {
        if (isDtmf) {
            phoneCtrl.activeCall?.let {
                phoneCtrl.sendDtmf(it.callId, number)
                firePresenterEvent(Events.DISMISS_ACTIONS_DIALOG)
            }
            return
        }

        val maxCallsLimitReached = phoneCtrl.callCount >= settings.getInt(ESetting.MaxCallsAllowed)
        if (maxCallsLimitReached) {
            firePresenterEvent(Events.SHOW_MAX_CALLS_REACHED_DIALOG)
            return
        }

        // The call's result is not checked, and the actions dialog is dismissed either way.
        phoneCtrl.call(number, null, "", "dialpad")
        firePresenterEvent(Events.DISMISS_ACTIONS_DIALOG)
    }

    /**
     * Event types the view receives through firePresenterEvent. SHOW_INFO carries a message,
     * EXECUTION_FINISHED carries a QuickStartScreen.Result, and CALENDAR_INFO_READY and
     * COPY_VCCS_URL_READY each carry a URL.
     */
    enum class Events : IPresenterEventTypeEnum {
        ITEM_LIST_CHANGED,
        SHOW_INFO,
        EXECUTION_FINISHED,
        CALENDAR_INFO_READY,
        COPY_VCCS_URL_READY,
        SHOW_MAX_CALLS_REACHED_DIALOG,
        DISMISS_ACTIONS_DIALOG,
    }
}
