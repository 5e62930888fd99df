/*
 * One fired event: its kind and a payload, which may be null.
 */
package com.lanvino.common.uiframework.presenters

class PresenterEvent(val type: IPresenterEventTypeEnum, val data: Any?)
