/*
 * Fills a Spinner with text items and sets its selection listener.
 */
package com.lanvino.common.customelements.internal

import android.R
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

object SpinnerUtils {
    @JvmStatic
    fun populateSpinner(spinner: Spinner, items: Array<String>) {
        // A single layout from android.R (imported as R) is used for both the closed spinner and
        // its dropdown rows.
        spinner.adapter = ArrayAdapter(spinner.context, R.layout.simple_spinner_dropdown_item, items)
    }

    @JvmStatic
    fun setSpinnerListener(spinner: Spinner, listener: OnItemSelectedAdapter) {
        spinner.onItemSelectedListener = listener
    }

    /** A selection listener that ignores a selection of nothing. */
    abstract class OnItemSelectedAdapter : AdapterView.OnItemSelectedListener {
        /**
         * Left empty, so subclasses only need to implement onItemSelected.
         */
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
}
