/*
 * Uses the same pattern as the Boolean delegate for an Int key: the value is read once at
 * construction, then each assignment updates observable state and queues a write.
 */
package com.hw.writer.data

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class PrefInt(
    private val sp: SharedPreferences,
    private val key: String,
    private val def: Int
) : ReadWriteProperty<Any?, Int> {
    /**
     * Falls back to def when the key is absent.
     */
    private var state by mutableStateOf(sp.getInt(key, def))
    override fun getValue(thisRef: Any?, property: KProperty<*>): Int = state
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
        state = value
        sp.edit().putInt(key, value).apply()
    }
}
