/*
 * Holds history records as observable Compose state. The list is loaded once from a JSON file in
 * the given directory when the store is created, and the whole file is rewritten after every
 * change. Each mutation assigns a new list, so observers recompose, and then saves.
 */
package com.hw.writer.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.hw.writer.core.HistoryRecord
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class HistoryStore(private val dir: File) {
    private val file = File(dir, "hw_history.json")
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }

    var records by mutableStateOf<List<HistoryRecord>>(emptyList()); private set

    init { dir.mkdirs(); load() }

    private fun load() {
        if (!file.exists()) return
        // An unreadable or malformed file gives an empty list instead of throwing.
        records = runCatching { json.decodeFromString<List<HistoryRecord>>(file.readText()) }.getOrDefault(emptyList())
    }

    // Write failures are ignored; the in-memory list stays authoritative.
    private fun save() = runCatching { file.writeText(json.encodeToString(records)) }.let { }

    /**
     * Newest records go first and the list is capped at 300, so adding to a full list of 300 drops
     * the oldest.
     */
    fun add(r: HistoryRecord) { records = (listOf(r) + records).take(300); save() }
    fun remove(id: String) { records = records.filter { it.id != id }; save() }
    fun clear() { records = emptyList(); save() }
}
