package io.ralraro.openapi.faker

internal class EntryStore<V> {
    private val keyToEntries = linkedMapOf<String, MutableList<IndexEntry<V>>>()

    fun add(key: String, entry: IndexEntry<V>): Int =
        keyToEntries
            .getOrPut(key) { mutableListOf() }
            .run { add(entry); lastIndex }

    fun snapshot(): Map<String, List<IndexEntry<V>>> =
        keyToEntries.mapValues { (_, xs) -> xs.sortedWith(PriorityOrderComparator()) }

    internal class PriorityOrderComparator<V> : Comparator<IndexEntry<V>> {
        override fun compare(a: IndexEntry<V>, b: IndexEntry<V>): Int {
            return compareValues(a.prioritized, b.prioritized)
        }
    }
}
