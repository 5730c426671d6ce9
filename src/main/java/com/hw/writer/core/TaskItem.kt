/*
 * Holds one serializable to-do entry whose due date stays an ISO-8601 string and is only parsed
 * when read, to decide whether the entry is overdue.
 */
package com.hw.writer.core

import java.time.Instant
import java.util.UUID

import kotlinx.serialization.Serializable

@Serializable
data class TaskItem(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val done: Boolean = false,
    // ISO-8601
    val due: String? = null,
    val createdAt: String = nowIso(),
    val completedAt: String? = null,
    val note: String? = null,
    val source: String? = null
) {
    val dueInstant: Instant? get() = parseIsoOrNull(due)
    /**
     * Done entries, a null due, or a due that parseIsoOrNull turns into null all give false.
     */
    fun isOverdue(): Boolean = !done && dueInstant?.isBefore(Instant.now()) == true
}
