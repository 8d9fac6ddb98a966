/*
 * Decides whether an operation passes the name filters and the --filter terms.
 */
package io.ralraro.openapi.example.server

import io.ralraro.core.Scenario
import io.ralraro.core.pattern.withoutOptionality

/**
 * The operations that pass the --filter expression (`KEY='value,value'` terms joined by `&&`, with the keys that
 * --filter's help names) and the name filters.
 */
class ScenarioFilter(filter: String?, private val filterName: String?, private val filterNotName: String?) {
    /**
     * "METHOD='GET,POST' && STATUS=200" gives [(METHOD, [GET, POST]), (STATUS, [200])]; keys are
     * uppercased, terms that do not fit the pattern are dropped, and a null filter yields no
     * terms.
     */
    private val terms: List<Pair<String, List<String>>> = filter.orEmpty().split("&&").mapNotNull { term ->
        Regex("""^\s*([A-Za-z-]+)\s*=\s*'?([^']*)'?\s*$""").find(term)?.destructured?.let { (key, values) ->
            key.uppercase() to values.split(",").map { it.trim() }
        }
    }

    /**
     * Name filters are case-sensitive substring checks, every term must hold, values within a term
     * are alternatives, unknown keys pass, and only METHOD and HEADERS ignore case.
     */
    fun passes(scenario: Scenario, exampleNames: List<String>): Boolean =
        (filterName.isNullOrBlank() || scenario.name.contains(filterName)) &&
            (filterNotName.isNullOrBlank() || !scenario.name.contains(filterNotName)) &&
            terms.all { (key, values) ->
                when (key) {
                    "METHOD" -> values.any { it.equals(scenario.method, ignoreCase = true) }
                    "PATH" -> scenario.path in values
                    "STATUS" -> scenario.status.toString() in values
                    "HEADERS" -> scenario.httpRequestPattern.headersPattern.pattern.keys.any { key -> values.any { it.equals(withoutOptionality(key), ignoreCase = true) } }
                    "QUERY-PARAM" -> scenario.httpRequestPattern.httpQueryParamPattern.queryPatterns.keys.any { withoutOptionality(it) in values }
                    "EXAMPLE-NAME" -> exampleNames.any { it in values }
                    else -> true
                }
            }
}
