/*
 * Unit tests of the data rules: list-name templates, ISO time parsing, how TaskStore adds, orders,
 * edits and loads tasks, HistoryStore's size cap, and AppSettings defaults. Stores work on a rules
 * folder under filesDir. Several checks open a fresh store to show that the changes reached disk.
 */
package com.hw.writer

import com.hw.writer.core.GuiStyle
import com.hw.writer.core.HistoryRecord
import com.hw.writer.core.ListNames
import com.hw.writer.core.TaskItem
import com.hw.writer.core.TaskList
import com.hw.writer.core.parseIsoOrNull
import com.hw.writer.data.AppSettings
import com.hw.writer.data.HistoryStore
import com.hw.writer.data.TaskStore
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val dir get() = File(context.filesDir, "rules")
    private val day = LocalDate.of(2026, 3, 7)
    /**
     * An ISO instant string h hours from now, for due times relative to the clock.
     */
    private fun inHours(h: Long) = Instant.now().plusSeconds(h * 3600).toString()

    @Test fun listNamesRender() {
        assertEquals("2026年3月7日", ListNames.render("{YYYY}年{M}月{D}日", day))
        // A blank template and 家庭清单 both render as 3.7作业, while 周末作业 comes back unchanged.
        assertEquals("3.7作业", ListNames.render("  ", day))
        assertEquals("3.7作业", ListNames.render("家庭清单", day))
        assertEquals("周末作业", ListNames.render("周末作业", day))
    }

    @Test fun parseIsoOrNullReadsUtcAndLocalTimes() {
        assertEquals(Instant.parse("2026-03-07T15:59:00Z"), parseIsoOrNull("2026-03-07T15:59:00Z"))
        // A time without an offset is read in the system zone.
        assertEquals(LocalDateTime.of(2026, 3, 7, 23, 59).atZone(ZoneId.systemDefault()).toInstant(), parseIsoOrNull("2026-03-07T23:59"))
        assertNull(parseIsoOrNull("tomorrow"))
        assertNull(parseIsoOrNull(""))
    }

    @Test fun addDedupesDropsBlanksAndSorts() {
        val store = TaskStore(dir)
        // The pair reads as added to skipped: a and b are added, the trimmed duplicate a is
        // skipped, and the blank line is dropped without being counted.
        assertEquals(2 to 1, store.add(listOf(" a", "a", "  ", "b"), "L", null))
        assertEquals(1 to 1, store.add(listOf("b", "c"), "L", inHours(1)))
        assertEquals(1 to 0, store.add(listOf("a"), "L", null, dedupe = false))
        store.toggle(store.find("L")!!.tasks.first { it.title == "b" }.id, "L")
        // Pending first, then by due time (none last), then by title.
        store.add(listOf("0"), "L", inHours(2))
        // After b is marked done: pending c (1 h) and 0 (2 h) by due time, then the two a tasks
        // with no due time, then the done b last.
        assertEquals(listOf("c", "0", "a", "a", "b"), store.find("L")!!.tasks.map { it.title })
    }

    @Test fun tasksAndListsChange() {
        val store = TaskStore(dir)
        store.add(listOf("a", "b", "c"), "L", null)
        val (a, b, c) = store.find("L")!!.tasks
        store.toggle(a.id, "L")
        // Toggling sets done together with a completion time; toggling back clears both.
        assertTrue(store.find("L")!!.tasks[0].let { it.done && it.completedAt != null })
        store.toggle(a.id, "L")
        assertTrue(store.find("L")!!.tasks[0].let { !it.done && it.completedAt == null })
        store.update(b.copy(title = "B"), "L")
        store.delete(c.id, "L")
        // On a missing list, delete does nothing and clearCompleted returns 0.
        store.delete(c.id, "missing")
        store.toggle(a.id, "L")
        assertEquals(1, store.clearCompleted("L"))
        assertEquals(0, store.clearCompleted("missing"))
        assertEquals(listOf("B"), store.find("L")!!.tasks.map { it.title })
        // A blank rename is ignored; a padded name is trimmed.
        store.rename("L", "  ")
        store.rename("L", " M ")
        assertEquals(listOf("M"), store.lists.map { it.name })
        store.deleteList("M")
        assertEquals(emptyList<TaskList>(), TaskStore(dir).lists)
    }

    @Test fun loadGivesBlankAndRepeatedIdsNewOnesAndKeepsABadFile() {
        dir.mkdirs()
        val tasks = listOf(TaskItem(id = "x", title = "a"), TaskItem(id = "x", title = "b"), TaskItem(id = "", title = "c"))
        File(dir, "hw_tasks.json").writeText(Json.encodeToString(listOf(TaskList(name = "L", tasks = tasks))))
        val ids = TaskStore(dir).find("L")!!.tasks.map { it.id }
        // The first x is kept, and the repeated and blank ids get new unique ones. A second load
        // returns the same ids, so they were saved.
        assertEquals("x", ids[0])
        assertEquals(3, ids.toSet().size)
        assertTrue(ids.none { it.isBlank() })
        assertEquals(ids, TaskStore(dir).find("L")!!.tasks.map { it.id })
        File(dir, "hw_tasks.json").writeText("[{not json")
        // Adding over an unparseable file keeps its old text in hw_tasks.json.bad.
        TaskStore(dir).add(listOf("a"), "M", null)
        assertEquals("[{not json", File(dir, "hw_tasks.json.bad").readText())
    }

    @Test fun todayPendingAndPendingForReminders() {
        val store = TaskStore(dir)
        store.add(listOf("no due"), "L", null)
        store.add(listOf("yesterday"), "L", LocalDate.now().minusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toString())
        store.add(listOf("later"), "L", inHours(1))
        store.add(listOf("done"), "M", inHours(1))
        store.toggle(store.find("M")!!.tasks[0].id, "M")
        // Only the undone task with a future due time qualifies; tasks with no due time, past
        // tasks and done tasks are left out.
        assertEquals(listOf("later"), store.pendingForReminders().map { it.title })
        val laterIsToday = parseIsoOrNull(inHours(1))!!.atZone(ZoneId.systemDefault()).toLocalDate() == LocalDate.now()
        // Whether later counts as today depends on whether one hour from now is still today, so
        // the expected count is computed to hold near midnight too.
        assertEquals(if (laterIsToday) 2 else 1, store.todayPending)
    }

    @Test fun historyKeepsTheNewest300AndSurvivesABadFile() {
        val history = HistoryStore(dir)
        repeat(301) { history.add(HistoryRecord(listName = "n$it")) }
        // After 301 adds, 300 remain, newest first: n300 at the head and n0 dropped.
        assertEquals(300, HistoryStore(dir).records.size)
        assertEquals("n300", HistoryStore(dir).records.first().listName)
        assertEquals("n1", HistoryStore(dir).records.last().listName)
        File(dir, "hw_history.json").writeText("{not json")
        // A corrupt history file loads as empty instead of failing.
        assertEquals(0, HistoryStore(dir).records.size)
    }

    @Test fun settingsSubjectsResetAndStyle() {
        val settings = AppSettings(context)
        settings.subjectsText = "语文, ,数学，英语,"
        // Both comma kinds split the text, and blank entries are dropped.
        assertEquals(listOf("语文", "数学", "英语"), settings.subjects)
        settings.guiStyle = "NEON"
        // An unknown style name falls back to GLASS.
        assertEquals(GuiStyle.GLASS, settings.style)
        settings.guiStyle = "FLAT"
        assertEquals(GuiStyle.FLAT, AppSettings(context).style)
        settings.dueHour = 7; settings.dedupe = false; settings.listNameTemplate = "x"
        settings.reset()
        val fresh = AppSettings(context)
        // reset restores 23:59, the 17 default subjects and the other defaults, as a fresh
        // instance read from storage shows.
        assertEquals(listOf(23, 59, 17), listOf(fresh.dueHour, fresh.dueMinute, fresh.subjects.size))
        assertTrue(fresh.dedupe && fresh.dueEnabled && fresh.saveHistory && fresh.style == GuiStyle.GLASS)
        assertEquals("{M}.{D}作业", fresh.listNameTemplate)
    }
}
