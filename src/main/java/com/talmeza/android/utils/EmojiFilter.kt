/*
 * Walks the inserted text by code point, drops those judged to be emoji and returns the rest.
 * getFilter wraps the single shared filter for an EditText.
 */
package com.talmeza.android.utils

import android.text.InputFilter

/**
 * Input filter that drops emoji from typed or pasted text and keeps everything else.
 */
object EmojiFilter {

    private val emojiFilter = InputFilter { source, start, end, _, _, _ ->
        val kept = StringBuilder()
        var changed = false
        var i = start
        while (i < end) {
            // Reads a surrogate pair as one code point, so an emoji outside the Basic Multilingual
            // Plane is tested whole and i advances by 2.
            val codePoint = Character.codePointAt(source, i)
            val length = Character.charCount(codePoint)
            if (isEmoji(codePoint)) {
                changed = true
            } else {
                // minOf clips the copy at end when a pair starts at end - 1 and its second half
                // lies outside the range being inserted.
                kept.append(source, i, minOf(i + length, end))
            }
            i += length
        }
        // null keeps the source as typed, spans included.
        if (changed) kept.toString() else null
    }

    /**
     * Symbols (emoji are "other symbols"), unpaired surrogates, and the joiners, variation
     * selector and skin tone modifiers that build emoji sequences.
     */
    private fun isEmoji(codePoint: Int): Boolean {
        val type = Character.getType(codePoint)
        return type == Character.OTHER_SYMBOL.toInt() ||
            type == Character.SURROGATE.toInt() ||
            codePoint == 0x200D ||
            codePoint == 0xFE0F ||
            codePoint in 0x1F3FB..0x1F3FF
    }

    /**
     * A new array each call, for EditText.setFilters. It replaces the view's other filters.
     */
    fun getFilter(): Array<InputFilter> = arrayOf(emojiFilter)
}
