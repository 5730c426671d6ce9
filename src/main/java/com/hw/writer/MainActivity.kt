/*
 * Builds the Compose screen from the launching intent and routes images shared from other apps
 * into one observable value. onCreate installs the crash writer, then reads the shared image,
 * start section and style from the intent and passes all three to HWApp. onNewIntent later changes
 * only the shared-image state, so a running screen picks up a new share without being rebuilt.
 */
package com.hw.writer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.IntentCompat
import com.hw.writer.ui.HWApp
import com.hw.writer.ui.HWSection

/**
 * 启动入口。Intent extras：[EXTRA_SECTION] 起始页（标签或名字），[EXTRA_GUI] 风格（GLASS / FLAT）；
 * 别的应用分享进来的图片（ACTION_SEND，图片类型）立即识别。
 */
class MainActivity : ComponentActivity() {
    /**
     * Compose state, so HWApp sees the later assignments made from onNewIntent.
     */
    private val sharedImage = mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashLog.install(this)
        sharedImage.value = sharedImageOf(intent)
        val section = HWSection.fromLabel(intent.getStringExtra(EXTRA_SECTION))
        val gui = intent.getStringExtra(EXTRA_GUI)
        setContent { HWApp(sharedImage, section, gui) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent that is not an image share keeps the current image instead of clearing it.
        sharedImageOf(intent)?.let { sharedImage.value = it }
    }

    private fun sharedImageOf(intent: Intent): Uri? =
        if (intent.action == Intent.ACTION_SEND && intent.type?.startsWith("image/") == true) {
            IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
        } else null

    companion object {
        const val EXTRA_SECTION = "section"
        const val EXTRA_GUI = "gui"
    }
}
