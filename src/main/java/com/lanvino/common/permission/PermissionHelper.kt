package com.lanvino.common.permission

import android.app.AlertDialog
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import com.lanvino.common.R
import com.lanvino.common.uiframework.activities.AbstractActivity

/**
 * Runs one of two actions, depending on whether a permission is granted: one not yet granted is asked
 * for from the activity on screen (with [explanation] first where Android advises it), and the answer
 * runs the action.
 */
class PermissionHelper(private val checker: PermissionChecker) {
    fun executeDependingOnPermission(permission: String, granted: () -> Unit, denied: () -> Unit, requestCode: Int, explanation: String) {
        val activity = AbstractActivity.getFocusedActivity()
        if (checker.isPermissionGranted(permission)) granted()
        else if (activity == null) denied()
        else {
            waiting[requestCode] = granted to denied
            val ask = { ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode) }
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) ask()
            else AlertDialog.Builder(activity).setMessage(explanation).setCancelable(false).setPositiveButton(R.string.tAllowAccess) { _, _ -> ask() }
                .setNegativeButton(R.string.tCancel) { _, _ -> onRequestPermissionsResult(requestCode, IntArray(0)) }.show()
        }
    }

    companion object {
        private val waiting = HashMap<Int, Pair<() -> Unit, () -> Unit>>()

        /** The answer to a request that a helper made. */
        fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
            val (granted, denied) = waiting.remove(requestCode) ?: return
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) granted() else denied()
        }
    }
}
