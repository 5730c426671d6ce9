package com.hw.writer

import android.content.Context
import android.util.Log
import java.io.File

/** 崩溃记录：未捕获的异常写进 filesDir，下次启动在「设置」里查看、复制、清空。 */
object CrashLog {
    private const val FILE = "hw_crash.txt"

    private class Writer(val dir: File, val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            runCatching { File(dir, FILE).writeText(Log.getStackTraceString(e)) }
            previous?.uncaughtException(t, e)
        }
    }

    /** Installed again by each new activity: it takes the place of an earlier writer instead of wrapping it. */
    fun install(context: Context) {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(Writer(context.filesDir, (current as? Writer)?.previous ?: current))
    }

    fun read(context: Context): String? = File(context.filesDir, FILE).takeIf { it.exists() }?.readText()

    fun clear(context: Context) {
        File(context.filesDir, FILE).delete()
    }
}
