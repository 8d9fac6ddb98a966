package io.ralraro.openapi.competing

class CompetingExamples(private val candidates: Set<StubExample>) {
    fun firstKey(): String {
        return candidates.first().describe(short = true)
    }

    fun sortedNames(): List<String> {
        return candidates.map { it.getSource() }.sorted()
    }

    fun competitorsOfFirst(): List<CompetingInfo> {
        return candidates.first().combineWith(candidates.drop(1))
    }
}
