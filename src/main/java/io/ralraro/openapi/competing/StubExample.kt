/*
 * Holds one example's request, its origin label and an optional matched scenario, and compares
 * examples section by section. matches checks headers, query, path and body in turn. allKeys lists
 * every request key under its section prefix. combineWith builds rows across this and other
 * examples and tags each row with every source. Path values come from the scenario's path pattern
 * when one exists, otherwise from positionally indexed path segments.
 */
package io.ralraro.openapi.competing

import io.ralraro.core.HttpRequest
import io.ralraro.core.Scenario
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/**
 * Represents a single example source: its origin label plus the HTTP
 * request it produces and (optionally) the matching scenario.
 */
data class StubExample(
    val source: String,
    val request: HttpRequest,
    val scenario: Scenario? = null
) {

    /**
     * A POST with Content-Type application/json gives "POST (Content-Type: application/json)";
     * with includePath the path follows the method.
     */
    fun describe(includePath: Boolean = false): String {
        val contentTypeSuffix = request.headers["Content-Type"]
            ?.let { " (Content-Type: $it)" } ?: ""

        return if (includePath) {
            "${request.method} ${request.path}$contentTypeSuffix"
        } else {
            "${request.method}$contentTypeSuffix"
        }
    }

    /**
     * Recomputed on each access; the body {"a":{"b":1},"c":[{"d":2}]} yields REQUEST.BODY.a.b and
     * REQUEST.BODY.c[].d.
     */
    val allKeys: Set<String>
        get() {
            val bodyKeys = flattenKeys(request.body)
                .map { "${getBodyPrefix()}.$it" }
                .toSet()

            val queryKeys = request.queryParams.keys.map { "${getQueryPrefix()}.$it" }
            val headerKeys = request.headers.keys.map { "${getHeaderPrefix()}.$it" }

            return (bodyKeys + queryKeys).toSet() + headerKeys
        }

    /**
     * Falls back to "[index]" keys holding raw segments when there is no scenario or no path
     * pattern.
     */
    private val pathParamValues: Map<String, Value>
        get() = scenario?.httpRequestPattern?.httpPathPattern?.toMapIndexed(
            normalizedPath,
            scenario.resolver
        ) ?: indexedPathParams.mapValues { (_, value) -> StringValue(value) }

    val normalizedPath: String
        get() = request.path?.takeIf { it.isNotBlank() } ?: "/"

    /**
     * Splitting "/" gives two empty segments, so it is counted as 1; "/a/b" splits into three
     * segments.
     */
    val pathSegmentCount: Int
        get() = if (normalizedPath == "/") 1 else pathSegments.size

    private val pathSegments: List<String>
        get() = normalizedPath.split("/")

    /**
     * "/a/b" maps [0] to "", [1] to "a" and [2] to "b".
     */
    private val indexedPathParams: Map<String, String>
        get() = pathSegments.withIndex().associate { (index, segment) ->
            "[$index]" to segment
        }

    /**
     * Short-circuits, so later sections are compared only if earlier ones match.
     */
    fun matches(other: StubExample): Boolean {
        return matchStringMaps(this.request.headers, other.request.headers) &&
                matchStringMaps(this.request.queryParams.asMap(), other.request.queryParams.asMap()) &&
                pathsMatch(this, other) &&
                matchValues(this.request.body, other.request.body)
    }

    private fun pathsMatch(left: StubExample, right: StubExample): Boolean {
        // Paths with different segment counts are rejected before any values are compared.
        if (left.pathSegmentCount != right.pathSegmentCount) return false
        return matchValueMaps(left.pathParamValues, right.pathParamValues)
    }

    /**
     * Scalars add no keys, and array elements merge their keys under the array's "key[]" prefix.
     */
    private fun flattenKeys(value: Value): Set<String> {
        return when (value) {
            is JSONObjectValue -> value.jsonObject.flatMap { (key, v) ->
                val prefix = when (v) {
                    is JSONArrayValue -> "$key[]"
                    else -> key
                }
                val nested = flattenKeys(v)
                // A leaf keeps its own key, so {"x":1} gives "x" and {"x":[]} gives "x[]".
                nested.map { "$prefix.$it" }.ifEmpty { listOf(prefix) }
            }.toSet()

            is JSONArrayValue -> value.list.flatMap { flattenKeys(it) }.toSet()
            else -> emptySet()
        }
    }

    fun combineWith(others: List<StubExample>): List<CompetingInfo> {
        // This example comes first, so row columns follow the same order as the sources list.
        val stubs = listOf(this) + others

        val headers = stubs.map { it.request.headers }
        val queryParams = stubs.map { it.request.queryParams.asMap() }
        // Path values become plain strings, so they can be compared in the same way as headers and
        // query parameters.
        val pathParams = stubs.map { it.pathParamValues.mapValues { it.value.toUnformattedString() } }
        val values = stubs.map { it.request.body }

        val headerMatches = buildRowsFromMaps(headers, getHeaderPrefix())
        val queryMatches = buildRowsFromMaps(queryParams, getQueryPrefix())
        val pathMatches = buildRowsFromMaps(pathParams, getPathPrefix())
        val bodyMatches = buildRowsFromValues(values, getBodyPrefix())

        val allRows = headerMatches + queryMatches + pathMatches + bodyMatches

        return allRows.map {
            // Every row gets the labels of all compared examples.
            it.copy(sources = stubs.map { it.source })
        }
    }
}
