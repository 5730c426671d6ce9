/*
 * Holds a subject with its text; enabled defaults to true.
 */
package com.hw.writer.ui

data class EditItem(val subject: String, val text: String, val enabled: Boolean = true)
