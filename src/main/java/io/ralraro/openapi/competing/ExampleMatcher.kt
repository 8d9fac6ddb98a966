package io.ralraro.openapi.competing

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.isPatternToken
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

fun matchStringMaps(map1: Map<String, String>, map2: Map<String, String>): Boolean {
    return matchValueMaps(map1.toStringValues(), map2.toStringValues())
}

fun matchValueMaps(map1: Map<String, Value>, map2: Map<String, Value>): Boolean {
    return map1.keys.all { key ->
        val value1 = map1[key] ?: throw ContractException("Key $key not found in $map1")
        val value2 = map2[key] ?: throw ContractException("Key $key not found in $map2")

        matchValues(value1, value2)
    }
}

fun matchValues(value1: Value, value2: Value): Boolean {
    if (value1 is JSONObjectValue) {
        if (value2 !is JSONObjectValue) return false
        return value1.jsonObject.keys.all { key ->
            matchValues(value1.jsonObject.getValue(key), value2.jsonObject[key] ?: return false)
        }
    } else if (value1 is JSONArrayValue) {
        if (value2 !is JSONArrayValue || value1.list.size != value2.list.size) return false
        return value1.list.indices.all { i -> matchValues(value1.list[i], value2.list[i]) }
    }

    val (_, matches) = resolveMatchType(value1, value2)
    return matches
}

private fun <T: Value> resolveMatchType(v1: T, v2: T): Pair<MatchType, Boolean> {
    val isPattern1 = isPatternToken(v1)
    val isPattern2 = isPatternToken(v2)

    return when (Pair(isPattern1, isPattern2)) {
        Pair(true, false) -> MatchType.COMPATIBLE_TYPE to matchesPattern(v1, v2)
        Pair(false, true) -> MatchType.COMPATIBLE_TYPE to matchesPattern(v2, v1)
        Pair(true, true) -> MatchType.EQUAL_TYPE to (v1 == v2)
        else -> MatchType.EQUAL_VALUE to (v1 == v2)
    }
}

private fun <T: Value> matchesPattern(patternStr: T, v: T): Boolean {
    val pattern = Resolver().getPattern(patternStr.toStringLiteral())
    return pattern.matches(v, Resolver()).isSuccess()
}

private fun Map<String, String>.toStringValues(): Map<String, StringValue> =
    mapValues { (_, v) -> StringValue(v) }

/**
 * Builds one [CompetingInfo] per column key of the first map in [maps].
 *
 * Absent values appear as "" in the StringValue list so every
 * CompetingInfo has exactly one entry per example.
 */
fun buildRowsFromMaps(maps: List<Map<String, String>>, fieldPrefix: String): List<CompetingInfo> {
    val rows = mutableListOf<CompetingInfo>()
    maps.first().keys.forEach { key ->
        val values = maps.map { StringValue(it[key] ?: "") }
        rows.add(CompetingInfo(key = "$fieldPrefix.$key", matchType = inferPatternType(values), values = values))
    }
    return rows
}

private fun inferPatternType(values: List<Value>): MatchType {
    val allPatterns = values.all { isPatternToken(it) }
    val allValues = values.all { !isPatternToken(it) }

    return when {
        allPatterns && (values.distinct().size == 1) -> MatchType.EQUAL_TYPE
        allValues && (values.distinct().size == 1) -> MatchType.EQUAL_VALUE
        else -> MatchType.COMPATIBLE_TYPE
    }
}

/**
 * Walks a list of [Value]s (one per example) and produces one or more [CompetingInfo] rows,
 * flattening nested objects and arrays using dot notation so that each leaf — whether a scalar
 * or a structural literal like "(number)" — appears as its own row.
 *
 * Object keys are taken from the first example. If the examples differ in shape (not all objects,
 * objects lacking a key of the first, not all arrays, or arrays of different sizes), no rows are
 * produced for that position.
 *
 * @param values  One [Value] per example row (all at the same logical position, e.g. body.address.street).
 * @param fieldName  Dot-notation name of the field being enriched, e.g. "body.address.street".
 */
fun buildRowsFromValues(values: List<Value>, fieldName: String): List<CompetingInfo> {
    val first = values.first()
    return when (first) {
        is JSONObjectValue -> {
            val sameShape = values.all { it is JSONObjectValue && it.jsonObject.keys.containsAll(first.jsonObject.keys) }
            if (!sameShape) return emptyList()
            first.jsonObject.keys.flatMap { key ->
                buildRowsFromValues(values.map { (it as JSONObjectValue).jsonObject.getValue(key) }, "$fieldName.$key")
            }
        }
        is JSONArrayValue -> {
            val sameShape = values.all { it is JSONArrayValue }
            if (!sameShape) return emptyList()
            val sizes = values.map { (it as JSONArrayValue).list.size }.distinct()
            if (sizes.size > 1) return emptyList()
            first.list.indices.flatMap { i ->
                buildRowsFromValues(values.map { (it as JSONArrayValue).list[i] }, "$fieldName.[$i]")
            }
        }
        else -> {
            listOf(CompetingInfo(
                key = fieldName,
                matchType = inferPatternType(values),
                values = values
            ))
        }
    }
}
