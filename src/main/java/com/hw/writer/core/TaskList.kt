/*
 * Holds a serializable named list of tasks; counts and progress are recomputed from tasks on every
 * read.
 */
package com.hw.writer.core

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class TaskList(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val createdAt: String = nowIso(),
    val tasks: List<TaskItem> = emptyList(),
) {
    val total: Int get() = tasks.size
    val doneCount: Int get() = tasks.count { it.done }
    val remaining: Int get() = total - doneCount
    /**
     * Empty list yields 0 instead of dividing by zero; e.g. 3 of 4 done gives 0.75.
     */
    val progress: Float get() = if (total == 0) 0f else doneCount.toFloat() / total
}
