/*
 * Maps an app-level permission name to the Android permission string it stands for.
 */
package com.lanvino.common.permission

import android.Manifest

enum class Permission(val code: String) { WriteExternalStorage(Manifest.permission.WRITE_EXTERNAL_STORAGE) }
