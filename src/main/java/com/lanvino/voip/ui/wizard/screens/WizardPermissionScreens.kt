/*
 * Shows one wizard page per permission or setting and handles its two buttons. Each subclass picks
 * its presenter type, whose strings and logo fill a shared layout in onCreate, and supplies the
 * left and right actions. Both buttons run the subclass action first and then ask the hosting
 * MainActivity for the next page. The wizard therefore moves on without waiting for the user's
 * answer in a system dialog or settings screen. Runtime permission requests from these screens all
 * go through requestPermission with one request code.
 */
package com.lanvino.voip.ui.wizard.screens

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import androidx.core.app.ActivityCompat
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.databinding.WizardPermissionScreenBinding
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.wizard.presenters.AbstractPermissionPresenter
import com.lanvino.voip.ui.wizard.presenters.BluetoothPermissionsPresenter
import com.lanvino.voip.ui.wizard.presenters.CallHeadPresenter
import com.lanvino.voip.ui.wizard.presenters.LocationPermissionPresenter
import com.lanvino.voip.ui.wizard.presenters.LocationServicesPresenter
import com.lanvino.voip.ui.wizard.presenters.MicrophonePermissionPresenter
import com.lanvino.voip.ui.wizard.presenters.PhoneStatePresenter

/**
 * A wizard page: the presenter's title, description and logo, a left button that declines and a
 * right button that asks for what the page is about. Either button moves the wizard on.
 */
abstract class WizardPermissionScreen<P : AbstractPermissionPresenter> :
    AbstractScreen<P, WizardPermissionScreenBinding>() {

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = WizardPermissionScreenBinding.inflate(inflater)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.wizardTitle.text = presenter.title
        binding.wizardDescription.text = presenter.description
        binding.wizardLogo.setImageResource(presenter.logo)
        binding.wizardButtonLeft.text = presenter.labelLeft
        binding.wizardButtonRight.text = presenter.labelRight
        // The page action runs before the wizard moves on; the cast requires the screen to be
        // hosted by MainActivity, and any other host throws ClassCastException here.
        binding.wizardButtonLeft.onClick {
            onLeftClicked()
            (activity as MainActivity).showNextWizardPage()
        }
        // Same order as the left button: the request or settings screen is started, then the next
        // page is shown, so the permission result is not awaited here.
        binding.wizardButtonRight.onClick {
            onRightClicked()
            (activity as MainActivity).showNextWizardPage()
        }
    }

    override fun getTitle(): String = presenter.title

    /**
     * Presenter events are ignored, since the page is filled once in onCreate and not changed
     * after.
     */
    override fun onPresenterEvent(event: PresenterEvent) = Unit

    /**
     * Called for the declining left button, before the wizard advances.
     */
    abstract fun onLeftClicked()

    abstract fun onRightClicked()

    /**
     * Asks for one permission through ActivityCompat; the call returns at once and the answer
     * reaches the activity's permission result callback later, tagged with REQUEST_PERMISSION.
     */
    protected fun requestPermission(permission: String) {
        ActivityCompat.requestPermissions(activity, arrayOf(permission), REQUEST_PERMISSION)
    }

    companion object {
        /**
         * Request code attached to every permission request made from these pages.
         */
        const val REQUEST_PERMISSION = 301
    }
}

class BluetoothPermissionsScreen : WizardPermissionScreen<BluetoothPermissionsPresenter>() {
    override fun getPresenterClass() = BluetoothPermissionsPresenter::class.java
    /**
     * Declining stores the never-show flag as true through the presenter.
     */
    override fun onLeftClicked() = presenter.storeNeverShowScreen(true)
    /**
     * Requests the Bluetooth connect runtime permission.
     */
    override fun onRightClicked() = requestPermission(Manifest.permission.BLUETOOTH_CONNECT)
}

class CallHeadScreen : WizardPermissionScreen<CallHeadPresenter>() {
    override fun getPresenterClass() = CallHeadPresenter::class.java
    override fun onLeftClicked() = presenter.storeNeverShowScreen(true)
    /**
     * Drawing over other apps is not granted through a runtime dialog, so this opens the system
     * overlay settings, and the package: URI points that page at this app.
     */
    override fun onRightClicked() {
        activity.startActivity(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName)))
    }
}

class LocationPermissionScreen : WizardPermissionScreen<LocationPermissionPresenter>() {
    override fun getPresenterClass() = LocationPermissionPresenter::class.java
    override fun onLeftClicked() = presenter.storeNeverShowScreen(true)
    override fun onRightClicked() = requestPermission(Manifest.permission.ACCESS_FINE_LOCATION)
}

class LocationServicesScreen : WizardPermissionScreen<LocationServicesPresenter>() {
    override fun getPresenterClass() = LocationServicesPresenter::class.java
    override fun onLeftClicked() = presenter.storeNeverShowScreen(true)
    /**
     * Location services are a device-wide switch rather than an app permission, so the system
     * location settings page is opened instead of a permission request.
     */
    override fun onRightClicked() {
        activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }
}

class MicrophonePermissionScreen : WizardPermissionScreen<MicrophonePermissionPresenter>() {
    override fun getPresenterClass() = MicrophonePermissionPresenter::class.java
    override fun onLeftClicked() = presenter.storeNeverShowScreen(true)
    override fun onRightClicked() = requestPermission(Manifest.permission.RECORD_AUDIO)
}

/**
 * The phone page is shown once: either button stores that it was presented. Show also registers
 * the device for onboarding. In debug mode a long press on the logo turns the wizard tweak on.
 */
class PhoneStateScreen : WizardPermissionScreen<PhoneStatePresenter>() {
    override fun getPresenterClass() = PhoneStatePresenter::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The long-press hook is installed only when isDebugMode is true; otherwise the logo has
        // no long-click listener.
        if (presenter.isDebugMode()) {
            binding.wizardLogo.setOnLongClickListener {
                presenter.activateWizardTweak()
                toastShort(getString(R.string.tWizardTweakOn))
                // Returning true consumes the long press, so no ordinary click follows it.
                true
            }
        }
    }

    /**
     * Declining requests nothing and registers nothing.
     */
    override fun onLeftClicked() = presenter.storeRequestPermission()

    override fun onRightClicked() {
        // The flag is stored before registration and the request, so it is already written while
        // the system dialog is still open.
        presenter.storeRequestPermission()
        presenter.registerOnboardingDevice()
        requestPermission(Manifest.permission.READ_PHONE_STATE)
    }
}
