/*
 * Accumulates a MatchIndex by preprocessing each key and context into words. Each word gets an
 * entry in the EntryStore and postings in the WordIndex under its context, and build freezes both.
 * Entries are re-sorted at build time, so postings recorded with insertion indexes must be
 * remapped to snapshot positions, or they would point at the wrong entries.
 */
package io.ralraro.openapi.faker

internal class IndexBuilder<V>(private val source: QueryPreprocessor = QueryPreprocessor()) {
    private val contextToBitSet = StringIndexer()
    private val entries = EntryStore<V>()
    private val wordIndex = WordIndex()

    companion object BuilderFactory {
        inline operator fun <V> invoke(
            src: QueryPreprocessor,
            block: IndexBuilder<V>.() -> Unit,
        ): MatchIndex<V> =
            IndexBuilder<V>(src).apply(block).build()
    }

    fun addKeys(
        key: String,
        context: Collection<String>,
        value: V,
    ): IndexBuilder<V> = apply {
        source
            .preprocess(key, context)
            .forEach { processed ->
                addEntry(processed, value)
            }
    }

    /**
     * The word's insertion-to-snapshot map converts each posting's insertion index, keeping
     * postings aligned with the sorted per-word lists.
     */
    fun build(): MatchIndex<V> = entries.snapshotPositions().let { positions ->
        MatchIndex(entries.snapshot(), wordIndex.snapshot { positions.getValue(it.word)[it.entryIndex] }, contextToBitSet.getIndexes(), source)
    }

    private fun addEntry(
        processed: ProcessedEntry,
        value: V,
    ): IndexBuilder<V> = apply {
        // Broken-down words are stored unprioritized, so whole-word entries for the same word sort
        // ahead of them.
        val entry =
            IndexEntry(
                contextToBitSet.toBitSet(processed.context),
                value,
                !processed.isBrokenDown,
            )
        val entryIndex = entries.add(processed.word, entry)
        wordIndex.addPostings(processed.word, entryIndex, processed.context)
    }
}
