/*
 * Turns lists of competing information into displayable key and value pairs, and into the wording
 * shown around them. The combined match type picks the wording, and only type-sensitive entries
 * are shown. When a value is a path-parameter pattern token, its key's last segment is replaced by
 * the token's name.
 */
package io.ralraro.openapi.competing

import io.ralraro.core.Resolver
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.openapi.competing.MatchType.COMPATIBLE_TYPE
import io.ralraro.openapi.competing.MatchType.EQUAL_TYPE
import io.ralraro.openapi.competing.MatchType.EQUAL_VALUE

fun List<CompetingInfo>.matchTypeOf(): MatchType =
    map { it.matchType }.combinedMatchType()

fun List<CompetingInfo>.examplesForKey(key: String): List<Pair<String, Value>> {
    return filter {
        it.matchType.typeSensitive
    }.mapNotNull {
        // Sources and values are read as parallel lists: the value taken sits at the same position
        // as the key within sources.
        val index = it.sources.indexOf(key)
        if (index != -1) it.key to it.values[index]
        else null
    }.map { (key, value) -> toPatternKey(key, value) }
}

fun List<CompetingInfo>.combineExamples(): List<Pair<String, Value>> =
    filter { key ->
        key.matchType.typeSensitive
    }.mapNotNull { example ->
        when (example.matchType) {
            EQUAL_VALUE -> null
            EQUAL_TYPE -> toPatternKey(example.key, example.values.first()).let { (key, value) ->
                wrapAsPatternValue(key, value)
            }.let { (key, value) ->
                key to value.toStringLiteral().let {
                    // The token is resolved to a pattern and a fresh value is generated from it,
                    // so the example shown is generated rather than taken from the inputs.
                    Resolver().getPattern(it).generate(Resolver()).displayableValue().let(::StringValue)
                }
            }

            // first throws NoSuchElementException when no value has generality 0.
            COMPATIBLE_TYPE -> example.key to example.values.first { it.generality() == 0 }
        }
    }.map { (key, value) ->
        toPatternKey(key, value)
    }

/**
 * The second part is empty for identical values, since no separate matching line follows.
 */
fun List<CompetingInfo>.describeAssumption(): Pair<String, String> {
    return when (matchTypeOf()) {
        EQUAL_VALUE -> Pair("Assuming an incoming request matching any of the following identical examples:", "")
        EQUAL_TYPE -> Pair("Assuming an incoming request with:", "Which matches the request defined in the following identical examples:")
        COMPATIBLE_TYPE -> Pair("Assuming an incoming request with:", "Which matches the request defined in the following overlapping examples:")
    }
}

private fun toPatternKey(key: String, value: Value): Pair<String, Value> {
    if (isPatternExample(key, value).not()) return key to value

    // A literal "(userId:number)" gives "userId", so a key "a.b" becomes "a.userId".
    val patternType = value.toStringLiteral().substringBefore(":").substringAfter("(")
    val newKey = key.split(".").dropLast(1).plus(patternType).joinToString(".")
    return newKey to value
}

private fun wrapAsPatternValue(key: String, value: Value): Pair<String, Value> {
    if (isPatternExample(key, value).not()) return key to value

    // The same literal "(userId:number)" becomes "(number)", keeping only the part after the
    // colon.
    val pattern = value.toStringLiteral().substringAfter(":").substringBefore(")")
    return key to StringValue("($pattern)")
}

private fun isPatternExample(key: String, value: Value): Boolean {
    val isPatternToken = value.toStringValue().isPatternToken()
    val containsPrefix = value.toStringLiteral().contains(":")
    val keyContainsPathParams = key.startsWith(getPathPrefix())
    return isPatternToken && containsPrefix && keyContainsPathParams
}
