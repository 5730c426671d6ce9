package com.hw.writer.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.hw.writer.core.TaskItem
import com.hw.writer.core.TaskList
import com.hw.writer.core.nowIso
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Storage local JSON para las tareas.
 *
 * Un unico archivo JSON en la carpeta indicada.
 * Ponemos la lista en un `mutableStateOf` para que la pantalla reaccione sola cuando cambia.
 */
class TaskStore(private val dir: File) {

    private val file = File(dir, "hw_tasks.json")

    private val json = Json {
        prettyPrint = true
        // Fields the model lacks are ignored instead of failing the whole load.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    var lists: List<TaskList> by mutableStateOf(emptyList())
        private set

    init {
        // The folder must exist before save can write the file.
        dir.mkdirs()
        load()
    }

    private fun load() {
        /** El catch amplio a Throwable evita que un fallo deje la app cerrada. */
        if (!file.exists()) return
        val raw = try {
            json.decodeFromString<List<TaskList>>(file.readText())
        } catch (_: Throwable) {
            // Moved aside, so the next change does not overwrite what could not be read.
            file.renameTo(File(dir, "hw_tasks.json.bad"))
            emptyList()
        }
        /** Arreglamos ids duplicados o vacios. */
        val fixed = raw.map(::sanitizeTaskIds)
        lists = fixed
        // Sanitizing returns the same instance when nothing changed, so this is false on a normal
        // start and the file is not rewritten. If decoding failed, both are empty and the
        // unreadable file is kept as hw_tasks.json.bad.
        if (fixed != raw) {
            save()
        }
    }

    private fun sanitizeTaskIds(list: TaskList): TaskList {
        val seen = HashSet<String>(list.tasks.size)
        var changed = false
        val fixed = list.tasks.map { task ->
            if (task.id.isBlank() || !seen.add(task.id)) {
                var newId: String
                do {
                    newId = UUID.randomUUID().toString()
                } while (!seen.add(newId))
                changed = true
                task.copy(id = newId)
            } else {
                task
            }
        }
        return if (changed) list.copy(tasks = fixed) else list
    }

    private fun save() {
        try {
            file.writeText(json.encodeToString(lists))
        } catch (_: Throwable) {
            // Si no pudimos escribir (poco espacio, etc.) no rompemos la app.
        }
    }

    /** Cambia una copia mutable de las listas, la publica y guarda. */
    private fun mutate(block: (MutableList<TaskList>) -> Unit) {
        // Work on a copy, so the state changes in one assignment and observers see one update.
        val work = lists.toMutableList()
        block(work)
        // Published before saving, so the screen updates even when the write fails silently.
        lists = work
        save()
    }

    /** Busca una lista por nombre. */
    fun find(name: String): TaskList? = lists.find { it.name == name }

    /** Devuelve el indice de la lista destino y la crea si no existe. */
    private fun ensureIndex(work: MutableList<TaskList>, name: String): Int {
        val i = work.indexOfFirst { it.name == name }
        if (i >= 0) return i
        work.add(TaskList(name = name))
        return work.lastIndex
    }

    /**
     * Añade titulos a una lista (la crea si no existe) y la ordena.
     *
     * Si [dedupe] es true, no repite una tarea con el mismo titulo exacto
     * que ya este en la lista. Devuelve cuantas se añadieron y cuantas se saltaron.
     */
    fun add(
        titles: List<String>,
        listName: String,
        due: String?,
        source: String? = null,
        dedupe: Boolean = true,
    ): Pair<Int, Int> {
        var added = 0
        var skipped = 0
        mutate { work ->
            val i = ensureIndex(work, listName)
            val list = work[i]
            val tasks = list.tasks.toMutableList()
            // Titles added earlier in this same call join the set too. So with dedupe, [" a", "a",
            // "b"] on an empty list gives 2 added and 1 skipped.
            val existing = tasks.mapTo(HashSet()) { it.title }
            for (raw in titles) {
                val title = raw.trim()
                // Blank titles are dropped without counting as skipped.
                if (title.isEmpty()) continue
                if (dedupe && title in existing) {
                    skipped++
                    continue
                }
                existing += title
                tasks += TaskItem(title = title, due = due, createdAt = nowIso(), source = source)
                added++
            }
            /** Ordena: primero las pendientes, despues por fecha, al final por titulo. */
            tasks.sortWith(
                compareBy<TaskItem> { it.done }
                    .thenBy { it.dueInstant ?: Instant.MAX }
                    .thenBy { it.title }
            )
            work[i] = list.copy(tasks = tasks)
        }
        return added to skipped
    }

    /** Marca o desmarca una tarea (cambia su estado hecho). */
    fun toggle(taskId: String, listName: String) {
        mutate { work ->
            val i = work.indexOfFirst { it.name == listName }
            if (i < 0) return@mutate
            val list = work[i]
            val next = list.tasks.map {
                if (it.id == taskId) {
                    val done = !it.done
                    // Unmarking clears the completion time.
                    it.copy(done = done, completedAt = if (done) nowIso() else null)
                } else it
            }
            work[i] = list.copy(tasks = next)
        }
    }

    /** Reemplaza una tarea existente con el mismo id. */
    fun update(task: TaskItem, listName: String) {
        mutate { work ->
            val i = work.indexOfFirst { it.name == listName }
            if (i < 0) return@mutate
            val list = work[i]
            val next = list.tasks.map {
                if (it.id == task.id) task else it
            }
            work[i] = list.copy(tasks = next)
        }
    }

    /** Añade una sola tarea. */
    fun addOne(title: String, listName: String, due: String?) {
        add(listOf(title), listName, due)
    }

    /** Borra una tarea concreta por id. */
    fun delete(taskId: String, listName: String) {
        mutate { work ->
            val i = work.indexOfFirst { it.name == listName }
            // A missing list is not created here. Mutate still republishes and saves the unchanged
            // lists.
            if (i < 0) return@mutate
            val list = work[i]
            work[i] = list.copy(tasks = list.tasks.filter { it.id != taskId })
        }
    }

    /** Quita todas las tareas hechas de una lista. Devuelve cuantas quito. */
    fun clearCompleted(listName: String): Int {
        var n = 0
        mutate { work ->
            val i = work.indexOfFirst { it.name == listName }
            if (i < 0) return@mutate
            val list = work[i]
            // Counted inside the block, so the result stays 0 when the list does not exist.
            n = list.tasks.count { it.done }
            work[i] = list.copy(tasks = list.tasks.filter { !it.done })
        }
        return n
    }

    /** Renombra una lista. */
    fun rename(oldName: String, newName: String) {
        mutate { work ->
            val i = work.indexOfFirst { it.name == oldName }
            if (i >= 0 && newName.isNotBlank()) {
                work[i] = work[i].copy(name = newName.trim())
            }
        }
    }

    /** Borra una lista entera con todas sus tareas. */
    fun deleteList(name: String) {
        mutate { it.removeAll { l -> l.name == name } }
    }

    /** Borra TODAS las listas y tareas. */
    fun clearAll() {
        mutate { it.clear() }
    }

    /** Cuantas tareas pendientes tocan hoy o no tienen fecha. */
    val todayPending: Int
        get() = lists.sumOf { list ->
            list.tasks.count { task ->
                !task.done && (task.dueInstant == null ||
                    task.dueInstant!!.atZone(ZoneId.systemDefault()).toLocalDate() == LocalDate.now())
            }
        }

    /** Todas las tareas pendientes con fecha futura. */
    fun pendingForReminders(): List<TaskItem> {
        // Strictly after now, so a task due at this exact instant is left out.
        val now = Instant.now()
        return lists.flatMap { it.tasks }.filter { !it.done && it.dueInstant != null && it.dueInstant!!.isAfter(now) }
    }
}
