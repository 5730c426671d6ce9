/*
 * Robolectric UI tests that launch MainActivity, collect the on-screen texts from the Compose
 * semantics tree and save screenshots. start reads the system properties image, section and gui,
 * so it can open the app on any tab, in any style or with a shared image.
 * startsOnTheNamedTabInTheNamedStyle checks that the section extra accepts both a label and a
 * name, and that the style changes the page background.
 */
package com.hw.writer

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app. Also the README's start command: -Dsection=清单 -Dgui=FLAT -Dimage=note.png pick the
 * tab, the style and an image shared into the app; the screen's texts are printed and a screenshot
 * is saved as target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    @get:Rule val rule = recognitionRule()

    /**
     * Draws the decor view into an ARGB bitmap and writes it as a PNG at quality 100 under
     * target/screenshots, creating the folder. It returns the bitmap so tests can check pixels.
     */
    private fun screenshot(activity: MainActivity, name: String): Bitmap {
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bmp
    }

    /**
     * Depth first: a node's editable text, then its Text entries, then those of its children, so
     * field contents are listed alongside labels.
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }

    @Test fun start() {
        val intent = System.getProperty("image")?.let { shareIntent(android.net.Uri.fromFile(File(it).absoluteFile)) } ?: startIntent()
        System.getProperty("section")?.let { intent.putExtra(MainActivity.EXTRA_SECTION, it) }
        System.getProperty("gui")?.let { intent.putExtra(MainActivity.EXTRA_GUI, it) }
        val activity = launch(intent).activity
        if (System.getProperty("image") != null) {
            // Recognition finishes asynchronously, so the test waits up to 60 s for one of the
            // three result messages before it prints.
            rule.waitUntil(60_000) { texts(rule.onRoot().fetchSemanticsNode()).any { it.startsWith("识别到") || it.startsWith("没读到") || it.startsWith("识别失败") } }
        }
        rule.waitForIdle()
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        screenshot(activity, "start")
        // The default-screen assertions run only when none of the three properties is set.
        if (System.getProperties().keys.none { it in listOf("image", "section", "gui") }) {
            listOf("导入作业", "拍照", "相册", "导入", "清单", "设置").forEach { rule.onNodeWithText(it).assertExists() }
        }
    }

    @Test fun startsOnTheNamedTabInTheNamedStyle() {
        val flat = launch(startIntent().putExtra(MainActivity.EXTRA_SECTION, "清单").putExtra(MainActivity.EXTRA_GUI, "flat")).activity
        rule.onNodeWithText("我的清单").assertExists()
        // Flat paints the plain page colour behind the cards; glass paints its gradient there.
        val page = 0xFFF2F2F7.toInt()
        assertEquals(page, screenshot(flat, "flat").getPixel(4, 300))
        flat.finish()
        val glass = launch(startIntent().putExtra(MainActivity.EXTRA_SECTION, "SETTINGS")).activity
        rule.onNodeWithText("液态玻璃").assertExists()
        assertNotEquals(page, screenshot(glass, "glass").getPixel(4, 300))
    }
}
