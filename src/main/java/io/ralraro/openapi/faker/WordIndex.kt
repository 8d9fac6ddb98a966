/*
 * Keeps an inverted index from context words to postings that name the owning word and entry
 * index. snapshot copies it with remapped indexes.
 */
package io.ralraro.openapi.faker

internal class WordIndex {
    private val index = mutableMapOf<String, MutableList<Posting>>()

    fun addPostings(
        word: String,
        entryIndex: Int,
        words: Collection<String>,
    ) {
        // Each element of words gets its own posting, so a repeated element gets duplicate
        // postings.
        words.forEach { index.getOrPut(it, ::ArrayList).add(Posting(word, entryIndex)) }
    }

    /**
     * Returns new lists in which each entryIndex is replaced by position. If position maps 3 to 0,
     * Posting("city", 3) becomes Posting("city", 0).
     */
    fun snapshot(position: (Posting) -> Int): Map<String, List<Posting>> =
        index.mapValues { (_, postings) -> postings.map { it.copy(entryIndex = position(it)) } }
}
