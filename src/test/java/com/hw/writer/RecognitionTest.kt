/*
 * Tests OCR on sample images through OcrEngine, and Parser's splitting rules on hand-written line
 * lists. OCR runs on a worker thread while the test pumps the main looper. Results are compared as
 * exact line lists and Item lists.
 */
package com.hw.writer

import android.net.Uri
import android.os.Looper
import com.hw.writer.core.Parser
import com.hw.writer.core.Parser.Item
import com.hw.writer.ocr.OcrEngine
import java.io.File
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecognitionTest {
    private val subjects = listOf("语文", "数学", "英语", "道法", "道德与法治", "科学")

    /** Recognises off the main thread, which stays free for the recognizer's listeners. */
    private fun recognize(uri: Uri): Result<List<String>> {
        val result = CompletableFuture<Result<List<String>>>()
        thread { result.complete(runCatching { runBlocking { OcrEngine.recognizeLines(context, uri) } }) }
        // Without idling the main looper, the recognizer's listeners never run and the future
        // never completes; each 10 ms step advances Robolectric's clock.
        while (!result.isDone) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        return result.get()
    }

    @Test fun noteImageIsReadThroughTesseract() {
        val lines = recognize(imageUri("note.png")).getOrThrow()
        // The last line has a space but no separator after the subject, which Parser's SEPARATORS
        // also strips.
        assertEquals(listOf("3月7日作业", "语文: 背诵第三课", "数学: 练习册第12页", "英语 抄写单词"), lines)
    }

    @Test fun unreadableImageFails() {
        val file = File(context.cacheDir, "bad.png").apply { writeText("not an image") }
        // A file that is not an image fails with a message starting with tesseract; a missing file
        // also fails, at the open step.
        assertTrue(recognize(Uri.fromFile(file)).exceptionOrNull()!!.message!!.startsWith("tesseract"))
        assertTrue(recognize(Uri.fromFile(File(context.cacheDir, "missing.png"))).isFailure)
    }

    @Test fun titleIsTheFirstHomeworkLineThatStartsWithNoSubject() {
        val r = Parser.parse(listOf("  ", "3月7日作业", "语文作业：背书", "周末作业"), subjects)
        assertEquals("3月7日作业", r.title)
        // 语文作业：背书 starts with 语文, so it becomes an item rather than the title, and the separator
        // stays inside its text. 周末作业 comes after the title and inherits 语文.
        assertEquals(listOf(Item("语文", "作业：背书"), Item("语文", "周末作业")), r.items)
        assertNull(Parser.parse(listOf("数学：口算"), subjects).title)
        assertEquals("12.17作业", Parser.parse(listOf("12.17作业"), subjects).title)
    }

    @Test fun subjectLinesSwitchTheSubjectAndOtherLinesFollowIt() {
        // A line before any subject gets an empty subject. A bare subject line such as 英语 yields
        // no item and only switches the subject.
        val r = Parser.parse(listOf("预习新课", "数学 ： 练习册", "订正", "英语", "抄单词"), subjects)
        assertEquals(
            listOf(Item("", "预习新课"), Item("数学", "练习册"), Item("数学", "订正"), Item("英语", "抄单词")),
            r.items,
        )
    }

    @Test fun longestSubjectWinsAndSeparatorsAreDropped() {
        val r = Parser.parse(listOf("道德与法治：背诵", "道法、，；. 练习"), subjects)
        assertEquals(listOf(Item("道德与法治", "背诵"), Item("道法", "练习")), r.items)
    }

    @Test fun leadingItemNumbersAreDropped() {
        val texts = Parser.parse(listOf("语文", "1. 背诵", "2、抄写", "3) 默写", "(4) 朗读", "（5）预习", "⑥ 听写", "12页"), subjects).items.map { it.text }
        assertEquals(listOf("背诵", "抄写", "默写", "朗读", "预习", "听写", "12页"), texts)
        // Numbers are stripped before the subject match, so 1. 数学：口算第5页 still switches the subject
        // to 数学.
        val r = Parser.parse(listOf("带齐校服", "1. 数学：口算第5页", "2) 订正", "科学 观察月相", "2、英语，听录音三遍"), subjects)
        assertEquals(
            listOf(Item("", "带齐校服"), Item("数学", "口算第5页"), Item("数学", "订正"), Item("科学", "观察月相"), Item("英语", "听录音三遍")),
            r.items,
        )
    }

    @Test fun noLinesGiveNoItems() {
        // A subject line with nothing after its separator adds no item.
        val r = Parser.parse(listOf("", "3月7日作业", "语文："), subjects)
        assertEquals(emptyList<Item>(), r.items)
        assertEquals("3月7日作业", r.title)
    }
}
