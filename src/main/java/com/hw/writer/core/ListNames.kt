/*
 * Turns a list-name template into a concrete name by substituting the year, month and day
 * placeholders with values from a date.
 */
package com.hw.writer.core

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** 清单命名 */
object ListNames {
    private val FALLBACK: DateTimeFormatter = DateTimeFormatter.ofPattern("M.d")

    fun render(template: String, date: LocalDate = LocalDate.now()): String {
        // A blank template becomes the default one.
        val t = template.ifBlank { "{M}.{D}作业" }
        var out = t
            .replace("{YYYY}", date.year.toString())
            .replace("{M}", date.monthValue.toString())
            .replace("{D}", date.dayOfMonth.toString())
        // If no placeholder matched and the text lacks 作业, the name falls back to month.day: on
        // March 5, "周末" becomes "3.5作业".
        if (out == t && !t.contains("作业")) {
            out = date.format(FALLBACK) + "作业"
        }
        return out
    }
}
