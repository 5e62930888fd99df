package com.lanvino.common.controller.settings.core

import android.content.Context
import android.content.SharedPreferences
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanvino.common.controller.settings.core.types.SettingType
import java.lang.ref.WeakReference

/**
 * The settings store: each ESetting is kept as text in the device's shared preferences and read
 * back in its type; a setting that was never stored has its default value.
 */
class Settings private constructor(private val context: Context) : ISettings<ESetting> {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val observers = mutableListOf<Pair<WeakReference<ISettingsObserver>, Set<ESetting>>>()

    /** The user the settings belong to; empty until one logs in. */
    var owner: String? = preferences.getString(OWNER_KEY, "")
        set(value) {
            field = value
            preferences.edit().putString(OWNER_KEY, value).apply()
            synchronized(ownerObservers) { ownerObservers.mapNotNull { it.get() } }.forEach { it.onOwnerChanged() }
        }

    override fun getStr(setting: ESetting): String =
        preferences.getString(setting.name, setting.defaultValue) ?: setting.defaultValue

    override fun getBool(setting: ESetting): Boolean = getStr(setting).toBoolean()

    override fun getInt(setting: ESetting): Int = getStr(setting).toInt()

    override fun getLong(setting: ESetting): Long = getStr(setting).toLong()

    /** A list setting, kept as a JSON array. */
    override fun <T> getList(setting: ESetting, itemClass: Class<T>): List<T>? =
        Gson().fromJson(getStr(setting), TypeToken.getParameterized(List::class.java, itemClass).type)

    fun <T : Enum<T>> getEnum(setting: ESetting, enumClass: Class<T>): T {
        val name = getStr(setting)
        return enumClass.enumConstants!!.firstOrNull { it.name == name }
            ?: enumClass.enumConstants!!.first { it.name == setting.defaultValue }
    }

    fun getSettingValue(setting: ESetting): Any = when (val type = setting.type) {
        SettingType.Bool -> getBool(setting)
        SettingType.Int -> getInt(setting)
        SettingType.Str -> getStr(setting)
        is SettingType.Enum<*> -> getEnum(setting, type.enumClass)
    }

    override fun set(setting: ESetting, value: Any) {
        val text = if (value is Enum<*>) value.name else value.toString()
        if (text == getStr(setting) && preferences.contains(setting.name)) return
        preferences.edit().putString(setting.name, text).apply()
        notifyObservers(setting)
    }

    /** Stores the value assigned to an enum setting; [value] is its text when none was assigned. */
    fun set(setting: ESetting, value: String, enumSetting: SettingType.EnumSetting<*>?, notify: Boolean) {
        val text = enumSetting?.value?.name ?: value
        preferences.edit().putString(setting.name, text).apply()
        if (notify) notifyObservers(setting)
    }

    /** The observer is held weakly: the caller keeps it for as long as it wants the changes. */
    fun attachWeakObserver(observer: ISettingsObserver, settings: Set<ESetting>) {
        synchronized(observers) { observers.add(WeakReference(observer) to settings) }
    }

    fun detachObserver(observer: ISettingsObserver) {
        synchronized(observers) { observers.removeAll { it.first.get().let { o -> o == null || o == observer } } }
    }

    private val ownerObservers = mutableListOf<WeakReference<ISettingsOwnerObserver>>()

    /** Held weakly, like [attachWeakObserver]. */
    fun attachWeakOwnerObserver(observer: ISettingsOwnerObserver) {
        synchronized(ownerObservers) { ownerObservers.add(WeakReference(observer)) }
    }

    private fun notifyObservers(setting: ESetting) {
        val interested = synchronized(observers) {
            observers.removeAll { it.first.get() == null }
            observers.filter { setting in it.second }.mapNotNull { it.first.get() }
        }
        interested.forEach { it.onSettingsChanged(setOf(setting)) }
    }

    companion object {
        private const val PREFERENCES_NAME = "settings"
        private const val OWNER_KEY = "settings.owner"

        @Volatile
        private var instance: Settings? = null

        @JvmStatic
        fun get(context: Context): Settings =
            instance?.takeIf { it.context === context.applicationContext } ?: synchronized(this) {
                Settings(context.applicationContext).also { instance = it }
            }
    }
}
