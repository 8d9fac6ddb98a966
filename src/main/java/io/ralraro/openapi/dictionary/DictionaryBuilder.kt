/*
 * Collects example values per field name into an ExampleNodeContext tree and returns a new builder
 * on each addEntry, leaving the current one unchanged. By default each value is wrapped in a
 * one-element array. When a field already holds data, unionValues merges the two: it keeps the
 * existing candidates that still match the field's pattern and adds the new elements. Any failure
 * during the merge surfaces as DictionaryMismatchException. fromMap builds the tree with a
 * combiner that keeps the later value.
 */
package io.ralraro.openapi.dictionary

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.Value
import io.ralraro.openapi.tree.ExampleNode
import io.ralraro.openapi.tree.ExampleNode.ExampleNodeContext

data class DictionaryBuilder(val baseData: ExampleNodeContext = ExampleNodeContext(), val wrapInArray: Boolean = true) {
    fun addEntry(pattern: Pattern, value: Value, resolver: Resolver, fieldName: String): DictionaryBuilder {
        // Wrapping makes each entry a list of candidates, so a second entry for the same field can
        // be unioned into it rather than replace it.
        val actualValue: Value = if(wrapInArray) JSONArrayValue(listOf(value)) else value
        val updatedBaseData = runCatching {
            baseData.withValue(fieldName, actualValue) { a, b -> unionValues(pattern, resolver, a, b) }
        }.getOrElse {
            // Any error from withValue or from the union is reported with the value after
            // wrapping, so the message lists array elements.
            throw DictionaryMismatchException(fieldName, actualValue)
        }
        return copy(baseData = updatedBaseData)
    }

    fun getValueMap(): Map<String, Value> {
        return baseData.toJsonObject().jsonObject
    }

    fun getValue(key: String): Value? = baseData.findByPath(key)?.toValue()

    /**
     * Old candidates the pattern rejects are dropped here, while new values from b are added
     * without this check.
     */
    private fun filterMatching(value: Value, pattern: Pattern, resolver: Resolver): Set<Value> = collectCandidates(value, pattern, resolver)
        .filter { candidate -> pattern.matches(candidate, resolver).isSuccess() }
        .toSet()

    // An array is split into separate candidates only when it is nested deeper than the list pattern expects
    private fun collectCandidates(value: Value, pattern: Pattern, resolver: Resolver): Set<Value> {
        if (value !is JSONArrayValue) return setOf(value)

        if (pattern !is ListPattern) return value.list.toSet()

        // A ListPattern of scalars has depth 1 (list, then a leaf element pattern). For the value
        // [[1,2]] the depth is 2, so it is split into the candidate [1,2]. For the value [1,2] the
        // depth is 1, so it stays whole.
        val contentDepth = maxDepth<Pattern>(pattern) { it.listElementPattern(resolver) }
        val valueDepth = maxDepth<Value>(value) { it.asJsonList() }

        return if (valueDepth > contentDepth) value.list.toSet() else setOf(value)
    }

    /**
     * A non-list gives 0 and an empty list gives 1. Otherwise the result is 1 plus the deepest
     * child.
     */
    private fun <T> maxDepth(item: T, children: (T) -> List<T>?): Int {
        val items = children(item) ?: return 0
        if (items.isEmpty()) return 1
        return 1 + items.maxOf { child -> maxDepth(child, children) }
    }

    /**
     * A list pattern has exactly one child, its element pattern, taken after resolvedHop.
     */
    private fun Pattern.listElementPattern(resolver: Resolver): List<Pattern>? =
        (resolvedHop(resolver) as? ListPattern)?.pattern?.let(::listOf)

    private fun Value.asJsonList(): List<Value>? = (this as? JSONArrayValue)?.list

    /**
     * Flattens b one level so its elements join the union individually.
     */
    private fun toValueSet(value: Value): Set<Value> = when (value) {
        is JSONArrayValue -> value.list.toSet()
        else -> setOf(value)
    }

    private fun unionValues(pattern: Pattern, resolver: Resolver, a: Value, b: Value): Value {
        // Set union drops duplicates and keeps insertion order, with old matches first and new
        // values after.
        val result = filterMatching(a, pattern, resolver) + toValueSet(b)
        return JSONArrayValue(result.toList())
    }

    companion object {
        val latestCombiner: (Value, Value) -> Value = { a, b -> b }

        fun fromMap(map: Map<String, Value>): DictionaryBuilder {
            return DictionaryBuilder(
                baseData = ExampleNode.fromMap(map, latestCombiner)
            )
        }
    }
}
