/*
 * Time helpers for the current instant as ISO text, lenient parsing of stored timestamps, and
 * today's local due time.
 */
package com.hw.writer.core

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

fun nowIso(): String = Instant.now().toString()

/** 解析 ISO 时间（兼容带 Z 的 UTC 和无时区两种），失败返回 null。 */
fun parseIsoOrNull(s: String?): Instant? {
    if (s.isNullOrBlank()) return null
    return try {
        Instant.parse(s)
    } catch (_: Exception) {
        try {
            // Text without an offset is read as a local date-time in the system zone.
            LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant()
        } catch (_: Exception) {
            null
        }
    }
}

/** 今天某时刻（本地时区）对应的 instant。 */
fun todayDueAt(hour: Int, minute: Int): Instant {
    val z = ZoneId.systemDefault()
    // An out-of-range hour or minute makes atTime throw.
    return LocalDate.now().atTime(hour, minute).atZone(z).toInstant()
}
