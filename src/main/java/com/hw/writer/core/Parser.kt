/*
 * Turns recognised text lines into subject-tagged homework items and picks out one title line.
 * parse walks the lines once and carries the last matched subject forward, so lines without a
 * subject inherit it. The two regexes strip item numbers and the separators after a subject.
 */
package com.hw.writer.core

/** 把识别出的各行拆成「科目 + 作业」条目，并找出标题（如 3月7日作业）。 */
object Parser {
    data class Item(val subject: String, val text: String)

    data class Result(val items: List<Item>, val title: String?)

    // 科目后的分隔符（OCR 常在标点两边多出空格）
    private val SEPARATORS = Regex("^[\\s：:、,，.;；]+")

    // 行首序号：1. 1、 1) (1) （1） ①
    private val NUMBER = Regex("^(\\d+\\s*[.．、)）]|[(（]\\s*\\d+\\s*[)）]|[①-⑳])\\s*")

    fun parse(lines: List<String>, subjects: List<String>): Result {
        /**
         * Longest first, so when one subject is a prefix of another the longer one wins.
         */
        val byLength = subjects.sortedByDescending { it.length }
        val items = mutableListOf<Item>()
        var title: String? = null
        var subject = ""
        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            val bare = line.replace(NUMBER, "")
            val s = byLength.firstOrNull { bare.startsWith(it) }
            // Only the first line that has no subject and contains 作业 becomes the title; later
            // lines like that, such as 周末作业, stay items under the current subject.
            if (s == null && title == null && line.contains("作业")) {
                title = line
                continue
            }
            val rest = if (s == null) line else {
                subject = s
                bare.substring(s.length).replace(SEPARATORS, "")
            }
            val text = rest.replace(NUMBER, "").trim()
            if (text.isNotEmpty()) items += Item(subject, text)
        }
        return Result(items, title)
    }
}
