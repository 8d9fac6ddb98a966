/*
 * Pairs a value with its context as bits and a flag that sorts prioritized entries first.
 */
package io.ralraro.openapi.faker

import java.util.BitSet

internal data class IndexEntry<V>(
    val contextBits: BitSet,
    val value: V,
    val prioritized: Boolean = true,
) {
    override fun toString(): String = "Entry(contextBits=$contextBits, value=$value, prioritize=$prioritized)"
}
