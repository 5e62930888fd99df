/*
 * Tests how the stored SelectedTheme drives AppCompat's default night mode and BriaGraph.theme,
 * both at startup and after later changes. It also checks that the theme picker opened from
 * MainActivity's menu saves the chosen theme and applies it.
 */
package com.lanvino.common.uiframework.theme

import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.R
import com.lanvino.voip.startControllers
import com.lanvino.voip.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.lanvino.voip.startMainActivity

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    private val application = startControllers()
    private val settings = BriaGraph.getSettings()

    @Test
    fun storedThemeIsAppliedAtStartAndChangesAreFollowed() {
        settings.set(ESetting.SelectedTheme, ESelectedTheme.Dark)
        // onCreate runs again after the setting is stored, so the startup path reads Dark.
        application.onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(BriaGraph.theme.isDarkMode())

        settings.set(ESetting.SelectedTheme, ESelectedTheme.Light)
        // The change is applied through the main looper, so the looper is idled before night mode
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertFalse(BriaGraph.theme.isDarkMode())
        assertEquals(ETheme.Light, BriaGraph.theme.getActiveTheme())
    }

    @Test
    fun pickerFromTheMenuSavesTheChoice() {
        settings.set(ESetting.SelectedTheme, ESelectedTheme.Light)
        val activity = startMainActivity()
        val themeEntry = activity.window.decorView.findViewsWithText(R.string.tTheme, activity)
        themeEntry.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Light is row 0 and Dark is row 1 of the picker list, as this assertion and the click
        // below show.
        assertEquals(0, dialog.listView.checkedItemPosition)

        dialog.listView.performItemClick(null, 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ESelectedTheme.Dark, settings.getEnum(ESetting.SelectedTheme, ESelectedTheme::class.java))
        assertFalse(dialog.isShowing)
        // After a pick, the dialog closes, MainActivity is finishing, and night mode follows the
        // new Dark choice.
        assertTrue(activity.isFinishing)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    /**
     * Collects the views whose text matches the string resource and returns the first Button among
     * them; first() throws when there is none.
     */
    private fun android.view.View.findViewsWithText(label: Int, activity: MainActivity): Button {
        val found = ArrayList<android.view.View>()
        findViewsWithText(found, activity.getString(label), android.view.View.FIND_VIEWS_WITH_TEXT)
        return found.filterIsInstance<Button>().first()
    }
}
