// Stand-in for the core library: match results and the resolver that patterns are matched with.
package io.ralraro.core

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern

enum class FailureReason { IdentifierMismatch, FailedButDiscriminatorMatched, StatusMismatch }

sealed class Result {
    var scenario: Scenario? = null
    abstract fun isSuccess(): Boolean
    abstract fun breadCrumb(name: String): Result
    open fun reportString(): String = ""
    fun updateScenario(scenario: Scenario?): Result = apply { this.scenario = scenario }

    class Success : Result() {
        override fun isSuccess(): Boolean = true
        override fun breadCrumb(name: String): Result = this
        override fun toString(): String = "Success"
    }

    class Failure(
        val message: String = "",
        val cause: Failure? = null,
        val breadCrumb: String = "",
        val failureReason: FailureReason? = null,
        val causes: List<Failure> = emptyList()
    ) : Result() {
        override fun isSuccess(): Boolean = false
        override fun breadCrumb(name: String): Failure =
            Failure(message, cause, listOf(name, breadCrumb).filter { it.isNotBlank() }.joinToString(".").replace(".[", "["), failureReason, causes)
        fun hasReason(reason: FailureReason): Boolean = failureReason == reason || causes.any { it.hasReason(reason) }
        override fun reportString(): String =
            if (causes.isNotEmpty()) causes.joinToString("\n\n") { it.reportString() }
            else listOfNotNull(breadCrumb.takeIf { it.isNotBlank() }?.let { ">> $it" }, message.takeIf { it.isNotBlank() }, cause?.reportString())
                .joinToString("\n\n")
        fun toFailureReport(): String = reportString()
        override fun toString(): String = reportString()

        companion object {
            fun empty(): Failure = Failure()
            fun fromFailures(failures: List<Failure>): Failure = if (failures.size == 1) failures.single() else Failure(causes = failures)
        }
    }
}


data class Results(val results: List<Result> = emptyList()) {
    fun success(): Boolean = results.all { it.isSuccess() }
    fun distinctReport(): String = results.filterIsInstance<Result.Failure>().map { it.reportString() }.distinct().joinToString("\n\n")
    fun toResultIfAny(): Result = results.filterIsInstance<Result.Failure>().let { if (it.isEmpty()) Result.Success() else Result.Failure.fromFailures(it) }
    val successCount: Int get() = results.count { it.isSuccess() }
    val failureCount: Int get() = results.count { !it.isSuccess() }
}

/** Decides what is done with keys that a pattern does not declare. */
data class DefaultKeyCheckImpl(val patternKeyCheck: Any? = noPatternKeyCheck, val unexpectedKeyCheck: Any? = null)

object NoPatternKeyCheck
val noPatternKeyCheck: Any = NoPatternKeyCheck
val defaultKeyCheck = DefaultKeyCheckImpl()

/** Matches a pattern against a value as it is. */
val actualMatch: (Pattern, io.ralraro.core.value.Value?, Resolver) -> Result = { pattern, value, resolver -> pattern.matches(value, resolver) }

data class JSONObjectResolver(val generateOptional: Boolean = false)

interface StringProvider {
    fun getFor(pattern: io.ralraro.core.pattern.ScalarType, resolver: Resolver, path: List<String>): String?
}

/** The string provider registered for ServiceLoader, loaded once. */
val registeredStringProvider: StringProvider? by lazy { java.util.ServiceLoader.load(StringProvider::class.java).firstOrNull() }

data class Resolver(
    val newPatterns: Map<String, Pattern> = emptyMap(),
    val defaultKeyCheck: DefaultKeyCheckImpl = DefaultKeyCheckImpl(),
    val matchPattern: (Pattern, io.ralraro.core.value.Value?, Resolver) -> Result = actualMatch,
    val jsonObjectResolver: JSONObjectResolver = JSONObjectResolver(),
    val stringProvider: StringProvider? = registeredStringProvider,
    val specsDir: String? = null,
    val mockMode: Boolean = false,
    /** The keys that the value being generated sits under, innermost first. */
    val keyPath: List<String> = emptyList(),
    /** Values to generate from: schema name (or PARAMETERS.QUERY, .PATH, .HEADER) -> key -> values. */
    val dictionary: Map<String, Map<String, List<io.ralraro.core.value.Value>>> = emptyMap()
) {
    constructor(generateOptional: Boolean) : this(jsonObjectResolver = JSONObjectResolver(generateOptional))
    constructor(specsDir: String?) : this(newPatterns = emptyMap(), specsDir = specsDir)

    fun under(key: String): Resolver = copy(keyPath = listOf(key) + keyPath)
    fun dictionaryValue(group: String?, key: String): io.ralraro.core.value.Value? = dictionary[group]?.get(key)?.randomOrNull()

    val ignoreUnexpectedKeys: Boolean get() = defaultKeyCheck.unexpectedKeyCheck != null
    val generateOptional: Boolean get() = jsonObjectResolver.generateOptional

    fun getPattern(token: String): Pattern = newPatterns[token] ?: builtInPattern(token)
        ?: throw ContractException("Type $token does not exist")

    private fun builtInPattern(token: String): Pattern? = when (token) {
        "(string)" -> io.ralraro.core.pattern.StringPattern()
        "(number)" -> io.ralraro.core.pattern.NumberPattern()
        "(integer)" -> io.ralraro.core.pattern.NumberPattern(isInteger = true)
        "(boolean)" -> io.ralraro.core.pattern.BooleanPattern()
        "(null)" -> io.ralraro.core.pattern.NullPattern
        else -> null
    }
}
