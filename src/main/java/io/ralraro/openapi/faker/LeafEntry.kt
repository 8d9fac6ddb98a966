/*
 * Holds one indexable generator: its provider path, accessor name and string source.
 */
package io.ralraro.openapi.faker

internal data class LeafEntry(
    val path: List<String>,
    val name: String,
    val executor: StringSource
)
