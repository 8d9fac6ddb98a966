/*
 * Turns scalar matcher tokens into concrete values. The token is parsed against the field's
 * pattern, and only exact-value or regex results are used. A value is then generated and its
 * string form is parsed back through the field pattern. Any failure along the way yields null
 * instead of an exception.
 */
package io.ralraro.openapi.dictionary

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.RegexConstrainedPattern
import io.ralraro.core.pattern.isMatcherToken
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value
import io.ralraro.enterprise.matcher.parsing.MatcherTokenParser

object MatcherTokenStrategy : ValueStrategy {
    override fun matches(pattern: Pattern, value: Value, resolver: Resolver): Boolean {
        return when {
            value !is ScalarValue -> false
            else -> value.isMatcherToken()
        }
    }

    override fun resolve(pattern: Pattern, value: Value, resolver: Resolver): Value? {
        // Callers must check matches first; a non-scalar here throws IllegalArgumentException.
        require(value is ScalarValue) { "Expected value to be scalar but got $value" }
        val basePattern = runCatching { MatcherTokenParser.toPattern(value, pattern, resolver) }
            .getOrNull()
            ?.takeIf { it.isExactOrRegex() }
            ?: return null

        return runCatching { basePattern.generate(resolver) }
            .getOrNull()
            ?.let { generated -> runCatching { pattern.parse(generated.toStringLiteral(), resolver) }.getOrNull() }
    }

    private fun Pattern.isExactOrRegex(): Boolean = when (this) {
        is ExactValuePattern, is RegexConstrainedPattern -> true
        else -> false
    }
}
