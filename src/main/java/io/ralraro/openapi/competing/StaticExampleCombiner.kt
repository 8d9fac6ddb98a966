/*
 * After static examples load for any use other than tests, finds examples that compete for the
 * same request and reports them. In strict mode such findings fail the step. Examples are bucketed
 * by described key with path, then split by identical key sets and by equal generality score. Each
 * bucket is then broken into sets of examples that match each other.
 */
package io.ralraro.openapi.competing

import io.ralraro.core.Feature
import io.ralraro.core.Result
import io.ralraro.core.lifecycle.AfterLoadingStaticExamples
import io.ralraro.core.lifecycle.ExamplesUsedFor
import io.ralraro.mock.ScenarioStub
import java.math.BigInteger

class StaticExampleCombiner(private val strictMode: Boolean) : AfterLoadingStaticExamples {

    override fun call(examplesUsedFor: ExamplesUsedFor, examples: List<Pair<Feature, List<ScenarioStub>>>): Result {
        // Test runs skip the check and always succeed.
        if (examplesUsedFor == ExamplesUsedFor.Test) return Result.Success()

        val reporter = CompetingReporter(severityLevel())
        val exampleGroups: List<CompetingExamples> = buildExampleGroups(examples)
        if (exampleGroups.isNotEmpty()) {
            reporter.report(exampleGroups)
        }

        // Outside strict mode, competing examples still succeed, so only the report shows them.
        return resultFor(exampleGroups.isNotEmpty())
    }

    fun buildExampleGroups(examples: List<Pair<Feature, List<ScenarioStub>>>): List<CompetingExamples> {
        // Examples can share a set only if their described key, full key set and combined score
        // are all equal.
        return examples.flatMap { it.buildExamples() }.groupDuplicatesBy(::exampleKey).values
            .asSequence()
            .flatMap { expandRelated(it) }
            .flatMap { expandByScore(it) }
            .flatMap { subsetsOf(it) }
            .map { toExampleGroup(it) }
            .toList()
    }

    private fun resultFor(hasExamples: Boolean): Result {
        return if (hasExamples && strictMode) Result.Failure.empty() else Result.Success()
    }

    private fun subsetsOf(examples: List<StubExample>): List<Set<StubExample>> {
        return findCompatibleSets(examples)
    }

    private fun severityLevel(): String {
        return if (strictMode) "ERROR" else "WARNING"
    }
}

private fun exampleKey(example: StubExample): String = example.describe(includePath = true)

private fun allKeysOf(example: StubExample) = example.allKeys

private fun expandRelated(examples: List<StubExample>): Collection<List<StubExample>> {
    return examples.groupDuplicatesBy(::allKeysOf).values
}

private fun combinedScore(example: StubExample): BigInteger {
    return example.request.generality.combinedScore
}

private fun expandByScore(examples: List<StubExample>): Collection<List<StubExample>> {
    return examples.groupDuplicatesBy(::combinedScore).values
}

private fun toExampleGroup(examples: Set<StubExample>): CompetingExamples {
    return CompetingExamples(examples)
}

// Every subset of exactly two elements, in input order.
private fun <T> combinations(items: List<T>): List<List<T>> {
    val size = 2
    if (size > items.size) return emptyList()
    // With exactly two items, the list itself is the only pair.
    if (size == items.size) return listOf(items)

    val result = mutableListOf<List<T>>()

    fun collect(current: List<T>, source: List<T>, start: Int) {
        if (current.size == size) {
            result.add(current.toList())
            return
        }
        if (start >= source.size) return
        // Taking source[start] before skipping it keeps input order: [a, b, c] gives [a, b], [a,
        // c], [b, c].
        collect(current + source[start], source, start + 1)
        collect(current, source, start + 1)
    }

    collect(emptyList(), items, 0)
    return result
}

private fun findCompatibleSets(examples: List<StubExample>): List<Set<StubExample>> {
    // An example that matches no other has no adjacency entry, so it appears in no set.
    val edges = symmetricCompatiblePairs(examples)
    val adjacency = edges.groupByFirst()
    // distinct drops the same set built from several members, e.g. a lone a-b match yields {a, b}
    // from both a and b.
    return buildCompatibilityMap(adjacency, edges).flatMap { (example, compatible) ->
        // No two of its neighbours are compatible with each other: each pairing stands alone
        if (compatible.isEmpty()) adjacency.getValue(example).map { setOf(example, it) } else listOf(compatible + example)
    }.distinct()
}

private fun buildCompatibilityMap(
    adjacency: Map<StubExample, List<StubExample>>,
    compatiblePairs: Set<Pair<StubExample, StubExample>>
): Map<StubExample, Set<StubExample>> = adjacency.mapValues { (_, neighbors) ->
    if (neighbors.size == 1) return@mapValues neighbors.toSet()
    // Keeps the neighbours that match at least one other neighbour. For neighbours b, c and d
    // where only b and c match, the result is {b, c}.
    combinations(neighbors).map { pair ->
        pair.first() to pair.last()
    }.filter { pair ->
        compatiblePairs.contains(pair)
    }.map { pair ->
        pair.toList()
    }.flatten().toSet()
}

private fun symmetricCompatiblePairs(
    examples: List<StubExample>
): Set<Pair<StubExample, StubExample>> = combinations(examples).map { (a, b) ->
    a to b
}.filter { (a, b) ->
    a.matches(b)
}.flatMap { (a, b) ->
    listOf(a to b, b to a)
}.toSet()

private fun Set<Pair<StubExample, StubExample>>.groupByFirst(): Map<StubExample, List<StubExample>> {
    return groupBy ({ it.first }, { it.second }).mapValues { (_, value) ->
        value.distinct()
    }
}
