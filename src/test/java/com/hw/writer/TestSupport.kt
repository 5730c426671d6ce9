package com.hw.writer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToLog
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

fun appRule(): ComposeTestRule = AppRule(createEmptyComposeRule())

/**
 * For recognition: effects run on a queued test dispatcher, so coroutines resume on the main thread
 * as they do on a device, not on the thread that resumed them. Dialogs don't open under it.
 */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
fun recognitionRule(): ComposeTestRule = AppRule(createEmptyComposeRule(StandardTestDispatcher(TestCoroutineScheduler())))

private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/** Destroys the test's activities at its end, so no composition outlives its test dispatcher. */
private class AppRule(private val rule: ComposeTestRule) : ComposeTestRule by rule {
    override fun apply(base: Statement, description: Description): Statement = rule.apply(object : Statement() {
        override fun evaluate() = try {
            base.evaluate()
        } finally {
            launched.onEach { runCatching { it.close() } }.clear()
        }
    }, description)
}

val context: Context get() = ApplicationProvider.getApplicationContext()

fun startIntent(): Intent = Intent(context, MainActivity::class.java)

fun shareIntent(uri: Uri): Intent =
    startIntent().setAction(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)

/** Starts in touch mode, as on a phone: no text field takes the focus by itself. */
fun launch(intent: Intent = startIntent()): ActivityScenario<MainActivity> {
    InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    return ActivityScenario.launch<MainActivity>(intent).also { launched += it }
}

val ActivityScenario<MainActivity>.activity: MainActivity
    get() {
        var activity: MainActivity? = null
        onActivity { activity = it }
        return activity!!
    }

/** Hands the running activity a new intent, as Android does for a singleTop activity on top. */
fun ActivityScenario<MainActivity>.newIntent(intent: Intent) =
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent)

/** A test image from src/test/resources, copied where the app can read it. */
fun imageUri(name: String): Uri {
    val file = File(context.cacheDir, name)
    file.outputStream().use { out -> MainActivity::class.java.getResourceAsStream("/$name")!!.use { it.copyTo(out) } }
    return Uri.fromFile(file)
}

/** Answers the activity that the app started for a result (camera, gallery) and returns its request. */
fun ActivityScenario<MainActivity>.answer(data: Intent?, beforeAnswer: (Intent) -> Unit = {}): Intent {
    val shadow = shadowOf(activity)
    val request = shadow.nextStartedActivityForResult
    beforeAnswer(request.intent)
    shadow.receiveResult(request.intent, Activity.RESULT_OK, data)
    return request.intent
}

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 30_000) = try {
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    onRoot().printToLog("HW"); onRoot().printToString().let(::println); throw e
}

/** Clicks through the semantics action: Robolectric can't inject touches into a dialog's window. */
fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)
