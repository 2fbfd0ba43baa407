/*
 * Each extension returns an object bound to its receiver and key. It reads the preferences on
 * every get and writes on every set, caching nothing. Two properties given the same key therefore
 * share one stored value, and the Kotlin property name plays no part.
 */
package com.landatec.donttouchmyphone.util

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegates that read and write one shared preferences key on every access.
 */
fun SharedPreferences.string(defaultValue: String?, key: String): ReadWriteProperty<Any, String?> =
    object : ReadWriteProperty<Any, String?> {
        // Yields defaultValue while the key is absent.
        override fun getValue(thisRef: Any, property: KProperty<*>): String? = getString(key, defaultValue)

        // apply updates the in-memory value at once and writes to disk later. Putting null removes
        // the key, so the next read returns defaultValue.
        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) =
            edit().putString(key, value).apply()
    }

fun SharedPreferences.boolean(defaultValue: Boolean, key: String): ReadWriteProperty<Any, Boolean> =
    object : ReadWriteProperty<Any, Boolean> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Boolean = getBoolean(key, defaultValue)

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) =
            edit().putBoolean(key, value).apply()
    }

fun SharedPreferences.int(defaultValue: Int, key: String): ReadWriteProperty<Any, Int> =
    object : ReadWriteProperty<Any, Int> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Int = getInt(key, defaultValue)

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Int) =
            edit().putInt(key, value).apply()
    }
