/*
 * Ties a delegated String property to one preference key. Assignments update observable state
 * first and then queue an asynchronous write through apply().
 */
package com.hw.writer.data

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class PrefString(
    private val sp: SharedPreferences,
    private val key: String,
    private val def: String
) : ReadWriteProperty<Any?, String> {
    /**
     * getString returns a nullable type, so a null result is replaced by def to keep the property
     * non-null.
     */
    private var state by mutableStateOf(sp.getString(key, def) ?: def)
    override fun getValue(thisRef: Any?, property: KProperty<*>): String = state
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
        state = value
        sp.edit().putString(key, value).apply()
    }
}
