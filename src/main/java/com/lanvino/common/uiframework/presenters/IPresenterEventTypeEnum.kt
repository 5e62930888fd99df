package com.lanvino.common.uiframework.presenters

/** The kind of an event that a presenter fires; each presenter names its kinds in an enum. */
interface IPresenterEventTypeEnum
