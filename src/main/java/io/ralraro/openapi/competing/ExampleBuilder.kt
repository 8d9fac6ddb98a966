/*
 * Builds comparable request examples from a feature's inline named stubs and a list of file stubs,
 * pairing each request with the scenario the feature matches it to under a mock-mode copy of the
 * resolver. It also groups examples that share a key and supplies the "REQUEST.<section>" prefixes
 * that StubExample uses to label header, query, path and body keys.
 */
package io.ralraro.openapi.competing

import io.ralraro.core.Feature
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.util.displayPath
import io.ralraro.openapi.util.headersSectionName
import io.ralraro.openapi.util.pathParamsSectionName
import io.ralraro.openapi.util.queryParamsSectionName

/**
 * Turns the feature's inline examples and the given file examples into
 * [StubExample]s matched against the spec's scenarios, sorted by source.
 */
fun Pair<Feature, List<ScenarioStub>>.buildExamples(): List<StubExample> {
    val inline = first.inlineNamedStubs.map {
        val source = "example named '${it.name}' in spec '${first.name}'"
        val scenario = scenarioFor(first, it.stub)
        StubExample(source, it.stub.request, scenario)
    }

    val files = second.map {
        val source = "example in file '${displayPath(it.filePath)}'"
        val scenario = scenarioFor(first, it)
        StubExample(source, it.request, scenario)
    }

    // Sorting by label puts file examples ahead of inline ones, since "example in file" sorts
    // before "example named".
    return (inline + files).sortedBy { it.source }
}

/**
 * Returns null when the feature finds no matching scenario, and the StubExample then keeps a null
 * scenario.
 */
private fun scenarioFor(feature: Feature, stub: ScenarioStub): Scenario? {
    return feature.identifierMatchingScenario(
        stub.requestElsePartialRequest()
    ) { it.copyResolver() }
}

/**
 * Only keys shared by two or more examples survive; keys A, A, B yield just A with its two
 * examples sorted by source.
 */
fun <K> List<StubExample>.groupDuplicatesBy(
    keySelector: (StubExample) -> K
): Map<K, List<StubExample>> = groupBy(keySelector)
    .filter { it.value.size > 1 }
    .mapValues { (_, examples) -> examples.sortedBy { it.source } }

private fun Resolver.copyResolver(): Resolver {
    return this.copy(
        mockMode = true
    )
}

/**
 * For example, prefixed("BODY") gives "REQUEST.BODY".
 */
private fun prefixed(s: String): String = "REQUEST.$s"
private fun headerPrefix(): String = prefixed(headersSectionName())
private fun queryPrefix(): String = prefixed(queryParamsSectionName())
fun getPathPrefix(): String = prefixed(pathParamsSectionName())
private fun bodyPrefix(): String = prefixed("BODY")

fun getBodyPrefix() = bodyPrefix()
fun getQueryPrefix() = queryPrefix()
fun getHeaderPrefix() = headerPrefix()
