/*
 * Shows a launch screen while the controller and SIP stack and the main activity's dependencies
 * initialize, then moves on to the next screen. If the application is not shutting down, onCreate
 * builds the layout, subscribes to the summed step counts of both initializers and starts the
 * background service. That service start also keeps a forwarded "ORIGINAL_INTENT" only when it
 * resolves to an activity in this package. Each step update moves the progress bar and status
 * text, and at a sum of 5 finishSplash opens that intent or MainActivity. A forwarded ACTION_CALL
 * without CALL_PHONE permission waits on request code 106 until onRequestPermissionsResult resumes
 * it.
 */
package com.lanvino.voip.ui.shared

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface.BOLD
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.metrics.PerfLog
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.android.EntryPointTracker
import com.lanvino.common.modules.android.IncomingCallWakeLock
import com.lanvino.common.startup.MainActivityDependencies
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction

import kotlin.math.floor

class SplashActivity : Activity() {
    /**
     * Holds the step subscription so onDestroy can dispose it and stop updates reaching a
     * destroyed activity.
     */
    private var mProgressDisposable: Disposable? = null
    private lateinit var mProgressBar: ProgressBar
    /**
     * Nullable, but assigned in onCreate before the subscription exists, which is why the step
     * callback dereferences it with !!.
     */
    private var mProgressDisplayText: TextView? = null
    /**
     * Set only by startAllServices, and only for an intent that resolves inside this app; while
     * null, finishSplash opens MainActivity instead.
     */
    private var mNextIntent: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate() called on " + Integer.toHexString(this.hashCode()))
        super.onCreate(savedInstanceState)
        EntryPointTracker.track(TAG)

        // This check runs before setContentView, so a shutting-down app gets no layout, no
        // subscription and no service start, and mProgressBar stays uninitialized.
        if (BriaGraph.application.isApplicationShuttingDown) {
            Log.e(TAG, "onCreate: app is shutting down, finishing activity...")
            Toast.makeText(this, R.string.tStillExiting, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        val perfTrace = PerfLog.startTrace("SplashActivity#onCreate")
        setContentView(R.layout.activity_splash)

        mProgressDisplayText = findViewById(R.id.splash_progress_title)
        mProgressBar = findViewById(R.id.splash_progress_bar_controllers)
        // A max of 100 matches the percentage computed from the step sum in subscribeInitSteps.
        mProgressBar.max = 100
        updateSplashTitle()

        // The step callback is delivered through observeOn on the main thread, so it runs after
        // onCreate returns; by then startAllServices has already set mNextIntent for finishSplash
        // to read.
        subscribeInitSteps()
        startAllServices()
        perfTrace.stop()
        Log.d(TAG, "onCreate [end]")
    }

    private fun subscribeInitSteps() {
        // combineLatest emits nothing until both sources have emitted once, then emits the sum of
        // their latest values on every new value from either.
        val initSteps = Observable.combineLatest(
                ControllerAndSipStackInitializer.getControllerInitStepsObservable(),
                MainActivityDependencies.getStepsObservable(),
                BiFunction<Int, Int, Int> { initStepImpl, initStepMain -> initStepImpl + initStepMain })
            .observeOn(AndroidSchedulers.mainThread())

        // Initialization is complete after 5 combined steps
        mProgressDisposable = initSteps
            .subscribe({ currentStep: Int ->
                val progress = (floor((currentStep.toFloat() / 5) * 100.0)).toInt()
                // Each step is worth 20 percent: a sum of 1 gives floor(0.2 * 100) = 20, 3 gives
                // 60 and 5 gives 100.
                mProgressBar.setProgress(progress, true)

                // With 20 percent per step, sums 0 and 1 show the first message, 2 and 3 the
                // second, and 4 and 5 the SDK message.
                when {
                    progress < 40 -> mProgressDisplayText!!.setText(R.string.tInitializingControllers)
                    progress < 70 -> mProgressDisplayText!!.setText(R.string.tInitializingControllersReady)
                    else ->  mProgressDisplayText!!.setText(R.string.tInitializingSdk)
                }

                // Using >= rather than == means a sum above 5 also reaches finishSplash.
                if (currentStep >= 5) {
                    finishSplash()
                }
        }) { throwable: Throwable -> Log.fail(TAG, throwable) }
    }

    /**
     * Reads an integer resource to choose where the app name appears; a value matching none of the
     * three constants leaves the layout's visibility unchanged.
     */
    private fun updateSplashTitle() {
        val primaryNameTop = findViewById<RelativeLayout>(R.id.splash_name_container_top)
        val primaryNameBottom = findViewById<RelativeLayout>(R.id.splash_name_container_bottom)
        val primaryNameTextView = findViewById<TextView>(R.id.activity_splash_name_primary)

        when (baseContext.resources.getInteger(R.integer.splash_app_name_positions)) {
            SPLASH_NAME_POSITION_TOP -> {
                primaryNameTop.visibility = View.VISIBLE
                val spannableName = SpannableStringBuilder(Utils.Build.getApplicationName(this))
                // The span runs from 0 to the name's length, so the whole name is bold.
                spannableName.setSpan(
                    StyleSpan(BOLD),
                    0,
                    Utils.Build.getApplicationName(applicationContext).length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                primaryNameTextView.text = spannableName
            }
            // Only the bottom container is shown here; no text is set on it in this method.
            SPLASH_NAME_POSITION_BOTTOM -> {
                primaryNameBottom.visibility = View.VISIBLE
            }
            SPLASH_NAME_POSITION_NONE -> {
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val perfTrace = PerfLog.startTrace("SplashActivity#onStart")
        this.recolorStatusBar(R.string.app_name, R.drawable.icon_alert_dialog)
        recolorNavigationBar()
        perfTrace.stop()
    }

    /**
     * CheckResult is suppressed for calls whose return values this method ignores.
     */
    @SuppressLint("CheckResult")
    private fun startAllServices() {
        Log.d(TAG, "startBriaService: Starting")
        // The service class comes from ModuleClassFinder, and the extra records this activity as
        // the source of the start.
        val serviceIntent = Intent(this, ModuleClassFinder.getInstance().serviceClass)
        serviceIntent.putExtra("EXTRA_INTENT_SOURCE", TAG)
        val nextIntent = getIntent().getParcelableExtra<Intent>("ORIGINAL_INTENT")
        if (nextIntent != null) {
            // An intent that resolves to another package is logged and dropped, so finishSplash
            // falls back to MainActivity.
            if (isOwnActivity(nextIntent)) {
                val intent = Intent(nextIntent)
                // The copy loses all URI grant flags, so starting it later does not pass on any
                // read, write, persistable or prefix URI grants the incoming intent carried.
                intent.removeFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                )
                mNextIntent = intent
            } else {
                Log.w(TAG, "startAllServices: ignoring original intent outside of this application")
            }
        }
        IncomingCallWakeLock.releaseWakeLock()
        AndroidUtils.startServiceCompat(this, serviceIntent, TAG)
    }

    private fun isOwnActivity(intent: Intent): Boolean {
        // resolveActivity returns null when no activity matches, which counts as not ours.
        val component = intent.resolveActivity(packageManager)
        return component != null && component.packageName == packageName
    }

    private fun finishSplash() {
        Log.d(TAG, "Finishing splash: Connected!")
        // In case we want to process some intents which require specific permission on next activity
        // But we want to display the splash screen first, we might not have the relevant permission at this point in time.
        if (mNextIntent?.getAction() == Intent.ACTION_CALL) {
            Log.i(TAG, "Finishing splash - action: ACTION_CALL ")
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Finishing splash - Don't have permission for ACTION_CALL")
                //We'll request permission and if it's granted, in onRequestPermissionsResult we'll continue with the call
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), 106)
                // Returning leaves the splash open with no activity started; the flow continues
                // only in onRequestPermissionsResult under request code 106.
                return
            }
        }
        Log.d(TAG, "Finishing splash: Going to next activity...")
        if (mNextIntent == null) {
            Log.d(TAG, "Starting activity: " + MainActivity::class.java)
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            Log.d(TAG, "Starting activity: " + mNextIntent)
            startActivity(mNextIntent)
        }
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish()
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy: Destroying")
        super.onDestroy()
        // dispose() skips a null subscription, so this also holds when onCreate returned early and
        // never subscribed.
        dispose(mProgressDisposable)
    }

    /**
     * Null-safe and idempotent: an already disposed or absent subscription is left alone.
     */
    private fun dispose(disposable: Disposable?) {
        if (disposable != null && !disposable.isDisposed) {
            disposable.dispose()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            106 -> {
                // grantResults is empty when the request is interrupted. In that case, or on
                // denial, nothing is started. Once granted, the call goes on and the splash finishes.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A null mNextIntent here means nothing is started and the splash stays open.
                    if (mNextIntent != null) {
                        Log.d(TAG, "Starting activity: " + mNextIntent)
                        startActivity(mNextIntent)
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Sets the status bar to a darkened brand color and builds the task description three ways. On
     * a Chromebook it uses the label alone. On Android P or later it passes the icon resource with
     * the brand color. Otherwise it tints the icon with the brand color's contrast color and
     * passes the bitmap. The older path's cast and !! expect colorDrawable to return a
     * BitmapDrawable, which it does when the icon is itself one.
     */
    fun recolorStatusBar(appName: Int, appIcon: Int) {
        val statusBarColor = ContextCompat.getColor(this, R.color.DefColorBrandDefault)
        this.window.statusBarColor = Coloring.darkenColor(statusBarColor)
        val appLabel = this.getString(appName)
        val navigationBarColor= ContextCompat.getColor(this, R.color.DefColorBrandDefault)
        val color: Int = Coloring.getContrastColor(navigationBarColor)
        val taskDescription: ActivityManager.TaskDescription
        if (Utils.System.isChromebook(applicationContext)) {
            taskDescription = ActivityManager.TaskDescription(appLabel)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            taskDescription = ActivityManager.TaskDescription(appLabel, appIcon, navigationBarColor)
        } else {
            val iconDrawable = this.getDrawable(appIcon)
            val bitmapDrawable = this.colorDrawable(iconDrawable, color) as BitmapDrawable?
            val icon = bitmapDrawable!!.bitmap
            taskDescription = ActivityManager.TaskDescription(appLabel, icon, navigationBarColor)
        }
        this.setTaskDescription(taskDescription)
    }

    private fun recolorNavigationBar() {
        // The navigation bar is recolored only when FeatureRecolorNavigationBar is on; otherwise
        // it keeps its theme color.
        if (Settings.get(applicationContext).getBool(ESetting.FeatureRecolorNavigationBar)) {
            val navigationBarColor = ContextCompat.getColor(this, R.color.DefColorBrandDefault)
            this.window.navigationBarColor = Coloring.darkenColor(navigationBarColor)
        }
    }

    /**
     * Any drawable that is not a BitmapDrawable, null included, goes to
     * Coloring.colorUnknownDrawable. A bitmap is redrawn with an SRC_ATOP filter, so each visible
     * pixel takes the given color while its alpha is kept.
     */
    fun colorDrawable(drawable: Drawable?, color: Int): Drawable? {
        var result = drawable
        if (drawable !is BitmapDrawable) {
            result = colorUnknownDrawable(result, color)
            return result
        }

        var bitmap = drawable.bitmap

        // Create empty bitmap to draw recolored bitmap into
        val recoloredBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
        val paint = Paint()
        val recoloredCanvas = Canvas(recoloredBitmap)
        paint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        recoloredCanvas.drawBitmap(bitmap, 0f, 0f, paint)

        // New drawable from recolored bitmap
        result = BitmapDrawable(this.resources, recoloredBitmap)
        return result
    }

    /**
     * Passes the drawable and color straight to Coloring.colorUnknownDrawable.
     */
    fun colorUnknownDrawable(drawable: Drawable?, color: Int): Drawable? = Coloring.colorUnknownDrawable(drawable, color)

    companion object {
        // These values are compared with R.integer.splash_app_name_positions, so the resource must
        // use the same numbers.
        private const val SPLASH_NAME_POSITION_NONE = 0
        private const val SPLASH_NAME_POSITION_TOP = 1
        private const val SPLASH_NAME_POSITION_BOTTOM = 2

        private const val TAG = "SplashActivity"
    }
}
