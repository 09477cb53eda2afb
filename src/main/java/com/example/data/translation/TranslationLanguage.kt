/*
 * Holds a language's code, name and emoji; flag returns the emoji.
 */
package com.example.data.translation

data class TranslationLanguage(
    val code: String,
    val name: String,
    val flagEmoji: String
) {
    val flag: String
        get() = flagEmoji
}
