/*
 * Bundles a word with its context words and an isBrokenDown flag.
 */
package io.ralraro.openapi.faker

data class ProcessedEntry(
    val word: String,
    val context: Collection<String>,
    val isBrokenDown: Boolean,
)
