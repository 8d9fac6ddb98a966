/*
 * Groups entries by key in insertion order, and add returns each entry's insertion index.
 * Snapshots sort every group with prioritized (true) entries first, and snapshotPositions maps
 * insertion indexes onto those sorted positions.
 */
package io.ralraro.openapi.faker

internal class EntryStore<V> {
    private val keyToEntries = linkedMapOf<String, MutableList<IndexEntry<V>>>()

    fun add(key: String, entry: IndexEntry<V>): Int =
        keyToEntries
            .getOrPut(key) { mutableListOf() }
            .run { add(entry); lastIndex }

    fun snapshot(): Map<String, List<IndexEntry<V>>> =
        keyToEntries.mapValues { (_, xs) -> xs.sortedWith(PriorityOrderComparator()) }

    // The position in the snapshot of each entry, by the index that add returned for it
    fun snapshotPositions(): Map<String, List<Int>> =
        keyToEntries.mapValues { (_, xs) ->
            val order = xs.indices.sortedWith(compareBy(PriorityOrderComparator()) { xs[it] })
            // Flags [false, true, false] sort to order [1, 0, 2], so the positions are [1, 0, 2];
            // the stable sort keeps ties in insertion order, just as snapshot does.
            MutableList(xs.size) { 0 }.apply { order.forEachIndexed { position, index -> set(index, position) } }
        }

    internal class PriorityOrderComparator<V> : Comparator<IndexEntry<V>> {
        override fun compare(a: IndexEntry<V>, b: IndexEntry<V>): Int {
            return compareValues(b.prioritized, a.prioritized)
        }
    }
}
