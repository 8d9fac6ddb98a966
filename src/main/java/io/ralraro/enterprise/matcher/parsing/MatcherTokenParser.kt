package io.ralraro.enterprise.matcher.parsing

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.StringValue

/**
 * Reads a matcher token such as `$match(exact: 42)` or `$match(pattern: [a-z]+)` into the pattern it stands for:
 * `exact` gives the exact value (parsed by the field's pattern), `pattern` a string constrained by the regex.
 */
object MatcherTokenParser {
    private val token = Regex("""^\$(\w+)\(\s*(\w+)\s*:\s*(.*?)\s*\)$""")

    fun toPattern(value: ScalarValue, pattern: Pattern, resolver: Resolver): Pattern {
        val text = value.toStringLiteral()
        val (_, kind, argument) = token.matchEntire(text)?.destructured ?: throw ContractException("Not a matcher token: $text")
        return when (kind) {
            "exact" -> ExactValuePattern(runCatching { pattern.parse(argument, resolver) }.getOrElse { StringValue(argument) })
            "pattern", "regex" -> StringPattern(regex = argument)
            else -> throw ContractException("Unknown matcher $kind in $text")
        }
    }
}
