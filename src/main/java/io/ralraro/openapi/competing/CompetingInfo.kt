/*
 * Pairs a key and its match type with the compared values and, optionally, the sources they came
 * from.
 */
package io.ralraro.openapi.competing

import io.ralraro.core.value.Value

data class CompetingInfo(val key: String, val matchType: MatchType, val values: List<Value>, val sources: List<String> = emptyList())
