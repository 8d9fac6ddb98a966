/*
 * Wraps a set of stub examples, treating its first element as the reference that the remaining
 * candidates are compared against.
 */
package io.ralraro.openapi.competing

class CompetingExamples(private val candidates: Set<StubExample>) {
    fun firstKey(): String {
        return candidates.first().describe(includePath = false)
    }

    fun sortedNames(): List<String> {
        return candidates.map { it.source }.sorted()
    }

    fun competitorsOfFirst(): List<CompetingInfo> {
        return candidates.first().combineWith(candidates.drop(1))
    }
}
