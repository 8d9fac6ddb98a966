/*
 * Links an index key back to a word and its entry position.
 */
package io.ralraro.openapi.faker

data class Posting(val word: String, val entryIndex: Int)
