/*
 * A composable label inside a row that shows the restart action in upper case.
 */
package com.lanvino.common.debugging

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.FeatureSwitcherRestartText() {
    Text("Restart App".uppercase())
}
