/*
 * Answers queries against a built index by preprocessing the key and context into candidate words
 * and trying whole words first until one has entries. Postings narrow that word's entries to the
 * positions listed under every known context word, and the survivors are ranked by shared context
 * bits. Posting positions must index the per-word entry lists as they were sorted at build time.
 */
package io.ralraro.openapi.faker

import java.util.BitSet

internal class MatchIndex<V>(
    private val entriesByWord: Map<String, List<IndexEntry<V>>>,
    private val postingsByContextWord: Map<String, List<Posting>>,
    private val dimensionMap: Map<String, Int>,
    private val source: QueryPreprocessor
) {

    companion object IndexFactory {
        fun <V> newBuilder(): IndexBuilder<V> = IndexBuilder()
    }

    internal class RulePriorityComparator : Comparator<ProcessedEntry> {
        override fun compare(
            a: ProcessedEntry,
            b: ProcessedEntry
        ): Int {
            // False sorts before true, so words that were not broken down are tried first, and the
            // stable sort keeps their preprocess order among equals.
            return compareValues(a.isBrokenDown, b.isBrokenDown)
        }
    }

    internal class CardinalityComparator<V>: Comparator<Pair<IndexEntry<V>, Int>> {
        override fun compare(
            a: Pair<IndexEntry<V>, Int>,
            b: Pair<IndexEntry<V>, Int>
        ): Int {
            return compareValues(b.second, a.second)
        }
    }

    fun match(
        key: String, context: Collection<String>
    ): List<V>? {
        // Only an unknown word yields null and moves on to the next candidate; a known word always
        // returns a list.
        return source.preprocess(key, context)
            .sortedWith(RulePriorityComparator())
            .firstNotNullOfOrNull { matchEntries(it.word, it.context) }
    }

    private fun matchEntries(key: String, context: Collection<String>): List<V>? {
        val entries = entriesFor(key) ?: return null
        val queryVector = indexBits(context)
        val matchingBits = intersectBits(entries.size, key, context)
        return collectValues(entries, matchingBits, queryVector)
    }

    private fun entriesFor(key: String): List<IndexEntry<V>>? = entriesByWord[key]

    private fun indexBits(context: Collection<String>): BitSet =
        BitSet().apply {
            context.forEach { dimensionMap[it]?.let { index -> set(index) } }
        }

    private fun intersectBits(size: Int, key: String, context: Collection<String>): BitSet {
        // Context words with no postings are dropped, but one whose postings never name this word
        // contributes an empty set and empties the whole intersection.
        val perKeyIndexes = context.mapNotNull {
            bitsForKey(it, key, size)
        }

        // No context word is indexed: every entry position stays a candidate
        if (perKeyIndexes.isEmpty()) return BitSet(size).apply { set(0, size) }
        return perKeyIndexes.reduce { acc, bitSet ->
            acc.apply { and(bitSet) }
        }
    }

    private fun bitsForKey(
        contextWord: String,
        word: String,
        size: Int
    ): BitSet? {
        val postings = postingsByContextWord[contextWord] ?: return null
        return BitSet(size).apply {
            postings
                .forEach { if (it.word == word) set(it.entryIndex) }
        }
    }

    private fun collectValues(
        entries: List<IndexEntry<V>>,
        matchingBits: BitSet,
        contextBits: BitSet
    ): List<V> {
        // With no surviving position, every entry of the word is returned in snapshot order.
        if (matchingBits.nextSetBit(0) == -1)
            return entries.map { it.value }

        // Matching entries ordered by how many context bits they share with the query, most first
        return generateSequence(matchingBits.nextSetBit(0)) { i ->
            matchingBits.nextSetBit(i + 1).takeIf { it >= 0 }
        }.fold(mutableListOf<Pair<IndexEntry<V>, Int>>()) { bucket, index ->
            bucket.add(entries[index] to entries[index].contextBits.cardinalityWith(contextBits))
            bucket
        }.sortedWith(CardinalityComparator())
            .map { it.first.value }
    }

    /**
     * Counts on a clone so the entry's stored contextBits stay unchanged.
     */
    private fun BitSet.cardinalityWith(other: BitSet): Int = (clone() as BitSet).apply { and(other) }.cardinality()
}
