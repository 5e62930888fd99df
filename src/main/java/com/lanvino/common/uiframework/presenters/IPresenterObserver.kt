/*
 * Receives each event a presenter fires, on the main thread.
 */
package com.lanvino.common.uiframework.presenters

fun interface IPresenterObserver {
    fun onPresenterEvent(event: PresenterEvent)
}
