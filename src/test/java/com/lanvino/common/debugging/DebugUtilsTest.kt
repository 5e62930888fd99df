/*
 * Robolectric tests check that a "RESTART APP" row appears in the main activity's Compose UI only
 * when the application is flagged debuggable, and that clicking it schedules an alarm for the
 * splash screen before exiting with status 0. The test sets the debug flag before the activity
 * starts. It finds the Compose root by walking the view tree, then searches the semantics tree for
 * the row's text. A security manager is installed only around the click, so that the exit becomes
 * an exception the test can read, and the @After method removes it.
 */
package com.lanvino.common.debugging

import android.app.AlarmManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.lanvino.voip.startControllers
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.shared.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.Permission
import com.lanvino.voip.startMainActivity

@RunWith(RobolectricTestRunner::class)
class DebugUtilsTest {
    /**
     * startControllers() returns the application object, so its flags and system services can be
     * read and changed in the tests below.
     */
    private val application = startControllers()

    /** Keeps the JVM alive through the exit that ends a restart. */
    private class NoExit : SecurityManager() {
        // Refusing the exit makes System.exit(0) throw a SecurityException whose message, "exit
        // 0", the restart test compares against.
        override fun checkExit(status: Int) = throw SecurityException("exit $status")
        // Allowing every other permission check means that only the exit is refused.
        override fun checkPermission(perm: Permission) = Unit
    }

    /**
     * Runs after every test, failed ones included, so a leftover NoExit cannot block exits in
     * later tests.
     */
    @After
    fun allowExit() {
        @Suppress("DEPRECATION")
        System.setSecurityManager(null)
    }

    /**
     * Searches depth-first for the first ViewRootForTest and returns null if the tree holds none;
     * the second test relies on that null.
     */
    private fun composeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Matches a node whose Text list contains exactly the given string, otherwise recurses into
     * its children; the result is null when nothing matches.
     */
    private fun SemanticsNode.withText(text: String): SemanticsNode? =
        if (config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true) this
        else children.firstNotNullOfOrNull { it.withText(text) }

    private fun startMain(): MainActivity {
        val activity = startMainActivity()
        // Runs queued main-looper work so the UI is built before the tests search it.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun restartRowInDebugModeSetsTheAlarmForTheSplash() {
        // The flag must be set before the activity starts, because the row is only shown for a
        // debuggable application.
        application.applicationInfo.flags = application.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val activity = startMain()
        val row = composeRoot(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode.withText("RESTART APP")!!

        @Suppress("DEPRECATION")
        System.setSecurityManager(NoExit())
        // The click reaches NoExit's checkExit, and runCatching keeps the resulting
        // SecurityException so its message can be checked.
        val exit = runCatching { row.config[SemanticsActions.OnClick].action!!.invoke() }.exceptionOrNull()
        assertEquals("exit 0", exit?.message)

        val alarm = shadowOf(application.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC, alarm.type)
        // The alarm must fire more than three seconds after this assertion runs.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 3000)
        // The alarm's PendingIntent must target SplashActivity, so the app restarts through the
        // splash screen.
        assertEquals(SplashActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    @Test
    fun restartRowIsNotShownOutsideDebugMode() {
        // Without the debug flag, the decor view contains no Compose root at all.
        assertNull(composeRoot(startMain().window.decorView))
    }
}
