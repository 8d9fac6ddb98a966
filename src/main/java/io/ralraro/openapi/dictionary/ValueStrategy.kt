/*
 * Rules for turning a raw example value into a usable one. resolveWithStrategies asks each
 * strategy in list order and hands resolution to the first whose matches accepts the value.
 */
package io.ralraro.openapi.dictionary

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

sealed interface ValueStrategy {
    fun matches(pattern: Pattern, value: Value, resolver: Resolver): Boolean
    fun resolve(pattern: Pattern, value: Value, resolver: Resolver): Value?

    companion object {
        private val strategies: List<ValueStrategy> = listOf(MatcherTokenStrategy)

        fun resolveWithStrategies(pattern: Pattern, value: Value, resolver: Resolver): Value? {
            // Values no strategy claims are returned unchanged. A claimed value can come back null
            // when its resolution fails.
            val strategy = strategies.firstOrNull { it.matches(pattern, value, resolver) }
                ?: return value

            return strategy.resolve(pattern, value, resolver)
        }
    }
}
