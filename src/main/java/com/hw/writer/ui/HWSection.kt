package com.hw.writer.ui

/** App sections, each with its display label. */
enum class HWSection(val label: String) {
    IMPORT("导入"),
    LISTS("清单"),
    SETTINGS("设置"),
    ;
    companion object {
        /**
         * Returns null for null or unmatched input. Label match is case-sensitive, name match is
         * not.
         */
        fun fromLabel(s: String?): HWSection? = HWSection.entries.firstOrNull {
            // Match by label, or by enum name ignoring case.
            it.label == s || it.name.equals(s, ignoreCase = true)
        }
    }
}
