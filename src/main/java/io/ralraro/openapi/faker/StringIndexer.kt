/*
 * Gives each distinct string an increasing integer the first time it is seen and turns word
 * collections into BitSets over those integers. All sets made by one indexer share bit positions.
 */
package io.ralraro.openapi.faker

import java.util.BitSet

internal class StringIndexer {
    private val indexes = mutableMapOf<String, Int>()
    private var nextIndex = 0

    fun toBitSet(words: Collection<String>): BitSet {
        return words.fold(BitSet()) { acc, word -> acc.apply { set(indexOf(word)) } }
    }

    fun getIndexes(): Map<String, Int> = indexes.toMap()

    private fun indexOf(word: String): Int = indexes.getOrPut(word) { nextIndex++ }
}
