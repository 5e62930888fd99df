// Stand-in for androidx.compose.material's Text, which the registry does not serve: the text drawn by
// foundation's BasicText in the theme's default style.
package androidx.compose.material

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable

@Composable
fun Text(text: String) {
    BasicText(text)
}
