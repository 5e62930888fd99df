/*
 * Keeps the user's theme choice, stored in ESetting.SelectedTheme, in effect across the app, and
 * mirrors it in a state flow. applyThemeAndTrackTheSetting sets the night mode at once, then
 * collects the flow and reapplies night mode and the app style on the main thread whenever the
 * value changes. createDialogForPreferences shows a single-choice list whose clicks go through
 * saveUsersChoice. That method picks an activity style from the previously stored value, writes
 * the setting, and on Android 12+ restarts the activity.
 */
package com.lanvino.common.uiframework.theme

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.lanvino.common.BriaApplication
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.core.types.SettingType
import com.lanvino.common.ui.CreateDialogThreadCheck
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.lanvino.common.util.rx.EnumSettingStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Theme(
    private val briaApplication: BriaApplication,
    private val getString: (resId: Int) -> String,
    private val scope: CoroutineScope,
    private val settings: Settings,
) {
    /**
     * The current value is read by isDarkMode, and applyThemeAndTrackTheSetting collects it for
     * changes.
     */
    private val selectedThemeStateFlow =
        EnumSettingStateFlow<ESelectedTheme>(
            scope,
            settings,
            ESetting.SelectedTheme,
            ESelectedTheme::class.java
        )

    private fun getSelectedTheme(): ESelectedTheme =
        settings.getEnum(ESetting.SelectedTheme, ESelectedTheme::class.java)

    /**
     * Reads the configuration's night bit rather than the stored choice: UI_MODE_NIGHT_YES gives
     * Dark, while NO or UNDEFINED gives Light.
     */
    fun getActiveTheme(): ETheme{
        val nightModeFlags = briaApplication.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return if(nightModeFlags == Configuration.UI_MODE_NIGHT_YES) ETheme.Dark else ETheme.Light
    }

    /**
     * Set the selected UI theme and keep reacting if the settings have been changed
     */

    @SuppressLint("WrongConstant")
    fun applyThemeAndTrackTheSetting(application: BriaApplication) {
        Log.d("Theme", "Setting ${getSelectedTheme()}")
        // Runs synchronously, so the stored mode is set before the collecting coroutine gets to
        // run.
        AppCompatDelegate.setDefaultNightMode(getSelectedTheme().nightMode)
        scope.launch {
            // collect suspends for the lifetime of scope, and each emitted value repeats the block
            // below.
            selectedThemeStateFlow.stateFlow.collect { theme ->
                withContext(Dispatchers.Main) {
                    Log.d("Theme", "Setting $theme")
                    AppCompatDelegate.setDefaultNightMode(theme.nightMode)
                    if (theme == ESelectedTheme.SystemDefault) {
                        Log.d("Theme", "applyThemeAndTrackTheSetting: using system default theme and system is in${if (isDarkMode()) " dark mode" else " light mode"}")
                    }
                    // When isMiuiOverlay is true the Forbid style is used, otherwise the Forced
                    // style; applyStyle with true lets its attributes override those already on
                    // the context theme.
                    if (!Utils.System.isMiuiOverlay(application)) {
                        application.setTheme(R.style.DefaultAppThemeForcedDarkTheme)
                        application.getApplicationContext().getTheme().applyStyle(R.style.DefaultAppThemeForcedDarkTheme, true)
                    } else {
                        application.setTheme(R.style.DefaultAppThemeForbidForcedDarkTheme)
                        application.getApplicationContext().getTheme()
                            .applyStyle(R.style.DefaultAppThemeForbidForcedDarkTheme, true)
                    }
                }
            }
        }
    }

    /**
     * For SystemDefault this falls back to the configuration night bit, the same test
     * getActiveTheme uses.
     */
    fun isDarkMode(): Boolean =
        when (selectedThemeStateFlow.stateFlow.value) {
            ESelectedTheme.Dark -> true
            ESelectedTheme.Light -> false
            ESelectedTheme.SystemDefault -> detectIsSystemDefaultInDarkModeOn()
        }

    private fun detectIsSystemDefaultInDarkModeOn(): Boolean {
        val nightModeFlags: Int = briaApplication.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Create the dialog that lets user to select a new theme
     */
    fun createDialogForPreferences(activity: Activity, itemSelected: () -> Unit): Dialog {
        CreateDialogThreadCheck.check()
        // The list order fixes the dialog indices as 0 Light, 1 Dark and 2 SystemDefault, and the
        // click's which indexes back into it.
        val allowedThemes = ArrayList<ESelectedTheme>().also { list ->
            list.addAll(listOf(ESelectedTheme.Light, ESelectedTheme.Dark, ESelectedTheme.SystemDefault))
        }
        // A stored value that is not in the list gives -1, which preselects item 0, Light.
        val checkedItem = allowedThemes.indexOf(getSelectedTheme()).let {
            if (it == -1) 0 else it
        }
        // Saves the choice first, then notifies the caller, then closes the dialog.
        val clickListener = DialogInterface.OnClickListener { dialogInterface, which ->
            saveUsersChoice(allowedThemes[which], activity)
            itemSelected()
            dialogInterface.dismiss()
        }
        // Cancel has no listener, so it only closes the dialog and nothing is saved.
        return AlertDialog.Builder(activity).setTitle(R.string.tTheme)
            .setSingleChoiceItems(
                allowedThemes.map { theme -> getString(theme.stringRes) }.toTypedArray(),
                checkedItem,
                clickListener
            )
            .setNegativeButton(R.string.tCancel, null)
            .create()
    }

    /**
     * Save user's choice
     */
    fun saveUsersChoice(theme: ESelectedTheme, activity: Activity?) {
        Log.d("Theme", "saveUsersChoice: $theme")
        // With a null activity the style switch and restart are skipped, but the setting is still
        // written below.
        activity?.let { activity ->
            // the previously stored value decides whether the activity theme has to change
            val settingValue = settings.getSettingValue(ESetting.SelectedTheme).toString()
            // Example: stored "Dark" with chosen Light sets the Forbid style, while stored "Light"
            // with chosen Light changes nothing.
            when (theme.name) {
                ESelectedTheme.Light.name -> {
                    if (settingValue == ESelectedTheme.Dark.name || settingValue == ESelectedTheme.SystemDefault.name) {
                        activity.setTheme(R.style.DefaultAppThemeForbidForcedDarkTheme)
                    }
                }
                ESelectedTheme.Dark.name -> {
                    // In effect this is true whenever the stored value is anything but Dark.
                    if (settingValue == ESelectedTheme.Light.name || settingValue != ESelectedTheme.Dark.name) {
                        activity.setTheme(R.style.DefaultAppThemeForcedDarkTheme)
                    }
                }
                ESelectedTheme.SystemDefault.name -> {
                    if (settingValue == ESelectedTheme.Light.name || settingValue != ESelectedTheme.SystemDefault.name) {
                        activity.setTheme(R.style.DefaultAppThemeForcedDarkTheme)
                    }
                }
            }
        }
        settings.set(ESetting.SelectedTheme, theme)
        // With a non-empty owner, a second write goes through a newly built Enum setting instance
        // that holds theme.
        if (!settings.owner.isNullOrEmpty()) {
            val eSetting = SettingType.Enum(ESelectedTheme::class.java).getInstance()
            eSetting.assign(theme)
            settings.set(ESetting.SelectedTheme, "", eSetting, false)
        }
        // On API 31 and above the activity is finished and started again from its own intent;
        // below that, only the style is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity?.finish()
            activity?.let { activity -> activity.startActivity(activity.intent) }
        }
    }

}
