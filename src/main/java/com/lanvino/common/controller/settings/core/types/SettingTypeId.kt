package com.lanvino.common.controller.settings.core.types

/** The type of the setting that a field of a stored setting object holds ("STR" for text). */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class SettingTypeId(val value: String)
