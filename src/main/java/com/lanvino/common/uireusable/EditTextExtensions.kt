/*
 * Reports an EditText's text as a String after each edit.
 */
package com.lanvino.common.uireusable

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/** Calls [action] with the text after each change. */
fun EditText.afterChange(action: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        // Each call registers another watcher, and none is ever removed.
        override fun afterTextChanged(s: Editable) = action(s.toString())
    })
}
