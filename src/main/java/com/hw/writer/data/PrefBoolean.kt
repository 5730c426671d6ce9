/*
 * Backs a delegated Boolean property with one preference key. The stored value is read only when
 * the delegate is created, so later edits to the same key made elsewhere are not seen.
 */
package com.hw.writer.data

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * SharedPreferences 委托属性。
 * 值保存在 Compose `MutableState` 中，读取时可被 Compose 观察；
 * 写入时同时更新 state 并持久化。
 */
internal class PrefBoolean(
    private val sp: SharedPreferences,
    private val key: String,
    private val def: Boolean
) : ReadWriteProperty<Any?, Boolean> {
    private var state by mutableStateOf(sp.getBoolean(key, def))
    override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean = state
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
        state = value
        // apply() persists asynchronously, but reads already return the new value from state.
        sp.edit().putBoolean(key, value).apply()
    }
}
