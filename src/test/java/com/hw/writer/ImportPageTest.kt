/*
 * UI tests of the import page. Images arrive from the gallery picker, the camera or a share
 * intent; recognition fills an editable checklist, and writing it stores tasks and a history
 * record. Each test drives the screen with clicks and waits for status texts. It then reads
 * TaskStore and HistoryStore in filesDir directly, so it checks the same files the app wrote.
 */
package com.hw.writer

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.IntentCompat
import androidx.test.core.app.ActivityScenario
import com.hw.writer.core.todayDueAt
import com.hw.writer.data.HistoryStore
import com.hw.writer.data.TaskStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImportPageTest {
    @get:Rule val rule = recognitionRule()

    /**
     * Answers the pending activity request with the named image and checks that the request used
     * the photo-picker action.
     */
    private fun pickFromGallery(app: ActivityScenario<MainActivity>, name: String) {
        rule.onNodeWithText("相册").performClick()
        val request = app.answer(Intent().setData(imageUri(name)))
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.action)
    }

    /**
     * Three items under 语文, 数学 and 英语, plus the title line, with the photo preview shown.
     */
    private fun assertNoteRecognised() {
        rule.waitForText("识别到 3 条作业")
        rule.onNodeWithContentDescription("已选作业照片").assertExists()
        listOf("语文", "数学", "英语", "背诵第三课", "练习册第12页", "抄写单词", "3月7日作业").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test fun galleryImageIsRecognisedAndWrittenToItsList() {
        val app = launch()
        pickFromGallery(app, "note.png")
        assertNoteRecognised()
        // Unticks the third item, 抄写单词, which leaves two to write.
        rule.onAllNodesWithContentDescription("已选中")[2].performClick()
        rule.onNodeWithText("写入清单（2 条）").performClick()
        rule.waitForText("已写入「3月7日作业」2 条；到期提醒 23:59")
        // A successful write clears the selected photo.
        rule.onNodeWithContentDescription("已选作业照片").assertDoesNotExist()

        val list = TaskStore(context.filesDir).find("3月7日作业")!!
        assertEquals(setOf("背诵第三课", "练习册第12页"), list.tasks.map { it.title }.toSet())
        assertTrue(list.tasks.all { it.due == todayDueAt(23, 59).toString() && it.source == "note.png" })
        // One history record for this write, counting 2 tasks.
        assertEquals(listOf(2), HistoryStore(context.filesDir).records.map { it.written })

        // The same image again with all three ticked: the two tasks already in the list are
        // skipped as duplicates, and only 抄写单词 is added.
        pickFromGallery(app, "note.png")
        rule.waitForText("识别到 3 条作业")
        rule.onNodeWithText("写入清单（3 条）").performClick()
        rule.waitForText("已写入「3月7日作业」1 条，跳过 2 条重复")

        // Writing with nothing ticked changes nothing, so the list still holds 3 tasks.
        pickFromGallery(app, "note.png")
        rule.waitForText("识别到 3 条作业")
        rule.onNodeWithText("全不选").performClick()
        rule.onNodeWithText("写入清单（0 条）").performClick()
        rule.waitForText("没有勾选任何条目")
        assertEquals(3, TaskStore(context.filesDir).find("3月7日作业")!!.total)
    }

    @Test fun cameraPhotoIsRecognised() {
        val app = launch()
        rule.onNodeWithText("拍照").performClick()
        // The camera request is answered with no result intent; the photo is expected at the
        // EXTRA_OUTPUT uri instead.
        val request = app.answer(null) { request ->
            // The camera writes its photo to the uri it was handed, a file under cache/captures.
            val target = IntentCompat.getParcelableExtra(request, MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            assertEquals("com.hw.writer.fileprovider", target.authority)
            context.contentResolver.openOutputStream(target)!!.use { out ->
                javaClass.getResourceAsStream("/note.png")!!.use { it.copyTo(out) }
            }
        }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        assertNoteRecognised()
    }

    @Test fun sharedImageIsRecognisedAtStartAndWhileRunning() {
        val app = launch(shareIntent(imageUri("note.png")))
        assertNoteRecognised()
        // 清空 drops the current image; the second share, sent while the app runs, then reaches the
        // screen through onNewIntent.
        rule.onNodeWithText("清空").performClick()
        rule.onNodeWithContentDescription("已选作业照片").assertDoesNotExist()
        app.newIntent(shareIntent(imageUri("blank.png")))
        // blank.png yields no lines, which shows the no-text message rather than an error.
        rule.waitForText("没读到任何文字")
    }

    @Test fun editingFollowsEveryChange() {
        launch(shareIntent(imageUri("note.png")))
        rule.waitForText("识别到 3 条作业")
        // Index 0 is 背诵第三课; unticking it gives 2 of 3.
        rule.onAllNodesWithContentDescription("已选中")[0].performClick()
        rule.onNodeWithText("已选 2 / 3 条").assertExists()
        rule.onNodeWithText("全选").performClick()
        rule.onNodeWithText("全不选").performClick()
        rule.onNodeWithText("已选 0 / 3 条").assertExists()
        // Recognising again resets the selection to all three items.
        rule.onNodeWithText("重新识别").performClick()
        rule.waitForText("识别到 3 条作业")
        rule.onNodeWithText("写入清单（3 条）").assertExists()
        rule.onNodeWithText("抄写单词").performTextReplacement("抄写单词两遍")
        rule.onAllNodesWithText("删除")[0].performClick()
        rule.onNodeWithText("背诵第三课").assertDoesNotExist()
        // The added row is empty: it counts as selected (3 / 3) but not as a task to write (2 条).
        rule.onNodeWithText("加一条").performClick()
        rule.onNodeWithText("已选 3 / 3 条").assertExists()
        rule.onNodeWithText("写入清单（2 条）").assertExists()
        // The raw-text panel shows the recognised lines as they were read, untouched by the edits.
        rule.onNodeWithText("识别原文").performClick()
        rule.onNodeWithText("语文: 背诵第三课").assertExists()
        rule.onNodeWithText("收起原文").performClick()
        rule.onNodeWithText("语文: 背诵第三课").assertDoesNotExist()
        rule.onNodeWithText("写入清单（2 条）").performClick()
        rule.waitForText("已写入「3月7日作业」2 条")
        assertEquals(setOf("练习册第12页", "抄写单词两遍"), TaskStore(context.filesDir).find("3月7日作业")!!.tasks.map { it.title }.toSet())
    }

    @Test fun unreadableImageSaysWhy() {
        val app = launch()
        java.io.File(context.cacheDir, "bad.png").writeText("not an image")
        rule.onNodeWithText("相册").performClick()
        app.answer(Intent().setData(Uri.fromFile(java.io.File(context.cacheDir, "bad.png"))))
        // A file that is not an image shows the recognizer's error message after the 识别失败 prefix.
        rule.waitForText("识别失败：tesseract")
    }
}
