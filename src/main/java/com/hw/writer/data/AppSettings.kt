/*
 * Persists settings in a private SharedPreferences file, each property a delegate bound to a key
 * and default value. The subject list and style are derived from stored strings on each read.
 */
package com.hw.writer.data

import android.content.Context
import android.content.SharedPreferences
import com.hw.writer.core.GuiStyle

// 设置持久化，键值存 SharedPreferences。
class AppSettings(context: Context) {
    private val sp = context.getSharedPreferences("hw_settings", Context.MODE_PRIVATE)

    var listNameTemplate by PrefString(sp, "tpl", "{M}.{D}作业")
    var dueEnabled by PrefBoolean(sp, "dueOn", true)
    var dueHour by PrefInt(sp, "dueH", 23)
    var dueMinute by PrefInt(sp, "dueM", 59)
    var dedupe by PrefBoolean(sp, "dedupe", true)
    var saveHistory by PrefBoolean(sp, "hist", true)
    var guiStyle by PrefString(sp, "guiStyle", "GLASS")
    var subjectsText by PrefString(sp, "subjects", DEFAULT_SUBJECTS)
    var showSubjectChips by PrefBoolean(sp, "showChips", true)

    /**
     * Splits on ASCII or full-width commas, trims and drops blanks; "a， b,,c" yields three
     * entries.
     */
    val subjects: List<String>
        get() = subjectsText.split(',', '，').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Any stored name that matches no GuiStyle falls back to GLASS instead of throwing.
     */
    val style: GuiStyle get() =
        try { GuiStyle.valueOf(guiStyle) } catch (e: Throwable) { GuiStyle.GLASS }

    /**
     * These values repeat the delegate defaults above, so change both together.
     */
    fun reset() {
        listNameTemplate = "{M}.{D}作业"; dueEnabled = true; dueHour = 23; dueMinute = 59
        dedupe = true; saveHistory = true; guiStyle = "GLASS"
        subjectsText = DEFAULT_SUBJECTS; showSubjectChips = true
    }

    companion object {
        const val DEFAULT_SUBJECTS = "语文,数学,英语,物理,化学,生物,历史,地理,政治,道法,道德与法治,科学,社会,信息,体育,美术,音乐"
    }
}
