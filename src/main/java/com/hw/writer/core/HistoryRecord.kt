/*
 * Serializable record holding a list name, optional image path, item strings, written and skipped
 * counts, and an optional failure text.
 */
package com.hw.writer.core

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Each record defaults to a random UUID and the current UTC instant as ISO text.
 */
@Serializable
data class HistoryRecord(
    val id: String = UUID.randomUUID().toString(),
    val date: String = nowIso(),
    val listName: String = "",
    val imagePath: String? = null,
    val items: List<String> = emptyList(),
    val written: Int = 0,
    val skipped: Int = 0,
    val failed: String? = null,
)
