// Stand-in for the core library: a plain schema model (patterns) built from OpenAPI schemas, with matching, generation and parsing.
package io.ralraro.core.pattern

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.value.*
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.nextUp
import kotlin.math.round
import kotlin.random.Random

class ContractException(val errorMessage: String = "", val breadCrumb: String = "") : Exception(errorMessage) {
    fun report(): String = if (breadCrumb.isBlank()) errorMessage else "$breadCrumb: $errorMessage"
    fun failure(): Result.Failure = Result.Failure(errorMessage, breadCrumb = breadCrumb)
}

interface Pattern {
    val typeAlias: String? get() = null
    val pattern: Any
    fun matches(sampleData: Value?, resolver: Resolver): Result
    fun generate(resolver: Resolver): Value
    fun parse(value: String, resolver: Resolver): Value = parsedValue(value)
    fun eliminateOptionalKey(value: Value, resolver: Resolver): Value = value
    /** The value if it matches, else one generated; objects and lists keep the parts that match. */
    fun fix(value: Value?, resolver: Resolver): Value = value?.takeIf { matches(it, resolver).isSuccess() } ?: generate(resolver)
}

interface ScalarType : Pattern

data class StringPattern(override val typeAlias: String? = null, val enum: List<String> = emptyList(), val regex: String? = null, val format: String? = null) : ScalarType {
    override val pattern: Any get() = "(string)"
    override fun matches(sampleData: Value?, resolver: Resolver): Result = when {
        sampleData !is StringValue -> Result.Failure("Expected string, actual was ${sampleData?.displayableValue()}")
        enum.isNotEmpty() && sampleData.string !in enum -> Result.Failure("Expected one of $enum, actual was ${sampleData.string}")
        regex != null && !Regex(regex).matches(sampleData.string) -> Result.Failure("Expected a string matching $regex, actual was ${sampleData.string}")
        else -> Result.Success()
    }
    /** A random value of the enum or the format, else the string provider's value for the keys it sits under, else a random word. */
    override fun generate(resolver: Resolver): Value = StringValue(when {
        enum.isNotEmpty() -> enum.random()
        format in formats -> formats.getValue(format)()
        else -> resolver.stringProvider?.getFor(this, resolver, resolver.keyPath) ?: randomWord()
    })
    override fun parse(value: String, resolver: Resolver): Value = StringValue(value)
}

typealias RegexConstrainedPattern = StringPattern

private fun randomWord(): String = (1..Random.nextInt(5, 11)).map { ('a'..'z').random() }.joinToString("")

private val formats: Map<String?, () -> String> = mapOf(
    "date" to { LocalDate.now().minusDays(Random.nextLong(0, 3650)).toString() },
    "date-time" to { Instant.now().minusSeconds(Random.nextLong(0, 315_360_000)).truncatedTo(ChronoUnit.SECONDS).toString() },
    "uuid" to { UUID.randomUUID().toString() },
    "email" to { "${randomWord()}@${randomWord()}.com" },
    "uri" to { "https://${randomWord()}.com/${randomWord()}" }
)

data class NumberPattern(override val typeAlias: String? = null, val isInteger: Boolean = false, val minimum: Double? = null, val maximum: Double? = null) : ScalarType {
    override val pattern: Any get() = "(number)"
    override fun matches(sampleData: Value?, resolver: Resolver): Result = when {
        sampleData !is NumberValue -> Result.Failure("Expected number, actual was ${sampleData?.displayableValue()}")
        isInteger && sampleData.number.toDouble() % 1.0 != 0.0 -> Result.Failure("Expected integer, actual was ${sampleData.number}")
        minimum != null && sampleData.number.toDouble() < minimum -> Result.Failure("Expected a number >= $minimum, actual was ${sampleData.number}")
        maximum != null && sampleData.number.toDouble() > maximum -> Result.Failure("Expected a number <= $maximum, actual was ${sampleData.number}")
        else -> Result.Success()
    }
    /** A random number within the minimum and maximum; where one is missing, within 10000 of the other (or of 1). */
    override fun generate(resolver: Resolver): Value {
        val lowest = minimum ?: maximum?.minus(10000) ?: 1.0
        val highest = maximum ?: (lowest + 10000)
        return if (isInteger) NumberValue(Random.nextLong(ceil(lowest).toLong(), floor(highest).toLong() + 1))
        else NumberValue(Random.nextDouble(lowest, highest.nextUp()).let { round(it * 100) / 100 }.coerceIn(lowest, highest))
    }
    override fun parse(value: String, resolver: Resolver): Value =
        NumberValue(value.toLongOrNull() ?: value.toDoubleOrNull() ?: throw ContractException("$value is not a number"))
}

data class BooleanPattern(override val typeAlias: String? = null) : ScalarType {
    override val pattern: Any get() = "(boolean)"
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData is BooleanValue) Result.Success() else Result.Failure("Expected boolean, actual was ${sampleData?.displayableValue()}")
    override fun generate(resolver: Resolver): Value = BooleanValue(Random.nextBoolean())
    override fun parse(value: String, resolver: Resolver): Value =
        BooleanValue(value.toBooleanStrictOrNull() ?: throw ContractException("$value is not a boolean"))
}

object NullPattern : ScalarType {
    override val pattern: Any get() = "(null)"
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData == null || sampleData is NullValue) Result.Success() else Result.Failure("Expected null, actual was ${sampleData.displayableValue()}")
    override fun generate(resolver: Resolver): Value = NullValue
}

data class ExactValuePattern(override val pattern: Value) : ScalarType {
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData?.toStringLiteral() == pattern.toStringLiteral()) Result.Success()
        else Result.Failure("Expected ${pattern.displayableValue()}, actual was ${sampleData?.displayableValue()}")
    override fun generate(resolver: Resolver): Value = pattern
}

/** Matches any value (a schema with no type). */
object AnythingPattern : Pattern {
    override val pattern: Any get() = "(anything)"
    override fun matches(sampleData: Value?, resolver: Resolver): Result = Result.Success()
    override fun generate(resolver: Resolver): Value = StringValue("anything")
}

data class DeferredPattern(override val pattern: String) : Pattern {
    override val typeAlias: String get() = pattern
    override fun matches(sampleData: Value?, resolver: Resolver): Result = resolver.getPattern(pattern).matches(sampleData, resolver)
    override fun generate(resolver: Resolver): Value = resolver.getPattern(pattern).generate(resolver)
    override fun parse(value: String, resolver: Resolver): Value = resolver.getPattern(pattern).parse(value, resolver)
    override fun fix(value: Value?, resolver: Resolver): Value = resolver.getPattern(pattern).fix(value, resolver)
}

data class JSONObjectPattern(override val pattern: Map<String, Pattern> = emptyMap(), override val typeAlias: String? = null) : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONObjectValue) return Result.Failure("Expected json object, actual was ${sampleData?.displayableValue()}")
        val failures = pattern.mapNotNull { (key, valuePattern) ->
            val name = withoutOptionality(key)
            val value = sampleData.jsonObject[name]
            when {
                value == null && key.endsWith("?") -> null
                value == null -> Result.Failure("Expected key named \"$name\" was missing", breadCrumb = name)
                else -> valuePattern.matches(value, resolver).breadCrumb(name) as? Result.Failure
            }
        } + sampleData.jsonObject.keys.filter { key -> key !in pattern && "$key?" !in pattern && !resolver.ignoreUnexpectedKeys }
            .map { Result.Failure("Key named \"$it\" was unexpected", breadCrumb = it) }
        return if (failures.isEmpty()) Result.Success() else Result.Failure.fromFailures(failures)
    }
    /** The object with only the keys that the pattern requires. */
    override fun eliminateOptionalKey(value: Value, resolver: Resolver): Value = if (value !is JSONObjectValue) value else
        JSONObjectValue(value.jsonObject.filterKeys { it in pattern || "$it?" !in pattern })
    override fun generate(resolver: Resolver): JSONObjectValue = JSONObjectValue(
        pattern.filterKeys { !it.endsWith("?") || resolver.generateOptional }.entries
            .associate { (key, valuePattern) -> withoutOptionality(key).let { name ->
                name to (resolver.dictionaryValue(typeAlias?.let(::withoutPatternDelimiters), name) ?: valuePattern.generate(resolver.under(name))) } })
    override fun parse(value: String, resolver: Resolver): Value = parsedJSONObject(value)
    /** Each key's value fixed, unexpected keys dropped (unless ignored) and missing keys generated. */
    override fun fix(value: Value?, resolver: Resolver): Value = if (value !is JSONObjectValue) generate(resolver) else JSONObjectValue(
        value.jsonObject.mapNotNull { (name, item) -> (pattern[name] ?: pattern["$name?"])?.let { name to it.fix(item, resolver.under(name)) }
            ?: (name to item).takeIf { resolver.ignoreUnexpectedKeys } }.toMap() +
            copy(pattern = pattern.filterKeys { withoutOptionality(it) !in value.jsonObject }).generate(resolver).jsonObject)
}

data class ListPattern(override val pattern: Pattern, override val typeAlias: String? = null) : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONArrayValue) return Result.Failure("Expected json array, actual was ${sampleData?.displayableValue()}")
        val failures = sampleData.list.mapIndexedNotNull { index, item -> pattern.matches(item, resolver).breadCrumb("[$index]") as? Result.Failure }
        return if (failures.isEmpty()) Result.Success() else Result.Failure.fromFailures(failures)
    }
    override fun generate(resolver: Resolver): Value = JSONArrayValue(listOf(pattern.generate(resolver)))
    override fun parse(value: String, resolver: Resolver): Value = parsedJSONArray(value)
    override fun fix(value: Value?, resolver: Resolver): Value =
        if (value is JSONArrayValue) JSONArrayValue(value.list.map { pattern.fix(it, resolver) }) else generate(resolver)
}

data class AnyPattern(override val pattern: List<Pattern>, override val typeAlias: String? = null, val discriminatorProperty: String? = null) : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        val results = pattern.map { it.matches(sampleData, resolver) }
        return results.firstOrNull { it is Result.Success } ?: results.firstOrNull() ?: Result.Success()
    }
    override fun generate(resolver: Resolver): Value = pattern.firstOrNull { it !is NullPattern }?.generate(resolver) ?: NullValue
    override fun fix(value: Value?, resolver: Resolver): Value = value?.takeIf { matches(it, resolver).isSuccess() }
        ?: pattern.firstOrNull { it !is NullPattern }?.fix(value, resolver) ?: NullValue
    override fun parse(value: String, resolver: Resolver): Value =
        pattern.firstNotNullOfOrNull { runCatching { it.parse(value, resolver) }.getOrNull() } ?: StringValue(value)
    fun isNullableScalarPattern(): Boolean = pattern.size == 2 && pattern.any { it is NullPattern } && pattern.all { it.resolvedHopOrSelf() is ScalarType }
    fun getUpdatedPattern(resolver: Resolver): List<Pattern> = pattern.map { it.resolvedHop(resolver) }
    private fun Pattern.resolvedHopOrSelf(): Pattern = this
}

object IgnoreUnexpectedKeys

fun Pattern.resolvedHop(resolver: Resolver): Pattern = when (this) {
    is DeferredPattern -> resolver.getPattern(pattern).resolvedHop(resolver)
    else -> this
}

fun withoutOptionality(key: String): String = key.removeSuffix("?")
fun isPatternToken(text: Any?): Boolean = text is String && text.startsWith("(") && text.endsWith(")")
fun String.isPatternToken(): Boolean = isPatternToken(this as Any)
fun Value.isPatternToken(): Boolean = this is StringValue && isPatternToken(string as Any)
fun isMatcherToken(text: String): Boolean = text.startsWith("$") && text.contains("(") && text.endsWith(")")
fun Value.isMatcherToken(): Boolean = this is StringValue && isMatcherToken(string)
fun withoutPatternDelimiters(token: String): String = token.removePrefix("(").removeSuffix(")")

private val objectMapper = ObjectMapper()

fun parsedJsonValue(content: String?): Value = toValue(objectMapper.readValue(content ?: "", Any::class.java))
fun parsedJSONObject(content: String): JSONObjectValue =
    parsedJsonValue(content) as? JSONObjectValue ?: throw ContractException("Expected a json object: $content")
fun parsedJSONArray(content: String): JSONArrayValue =
    parsedJsonValue(content) as? JSONArrayValue ?: throw ContractException("Expected a json array: $content")
fun parsedValue(content: String?): Value {
    val text = content?.trim() ?: return NoBodyValue
    return when {
        text.startsWith("{") || text.startsWith("[") -> runCatching { parsedJsonValue(text) }.getOrElse { StringValue(content) }
        else -> StringValue(content)
    }
}
@JvmName("readFileValue")
fun readValue(file: java.io.File): Value = file.readValue()

/** A file's content as a value: JSON, or YAML for .yaml and .yml files. */
fun java.io.File.readValue(): Value =
    if (extension in setOf("yaml", "yml")) toValue(io.ralraro.core.utilities.yamlMapper.readValue(this, Any::class.java)) else parsedValue(readText())

sealed class ReturnValue<T> {
    abstract val value: T
    fun <U> map(transform: (T) -> U): ReturnValue<U> = when (this) {
        is HasValue -> HasValue(transform(value))
        is HasFailure -> HasFailure(failure)
        is HasException -> HasException(exception)
    }
}

interface ReturnFailure {
    fun toFailure(): Result.Failure
    fun toException(): Exception
}

/** What was noted while a value was built: where (breadcrumbs) and what. */
data class ValueDetails(val messages: List<String> = emptyList(), val breadCrumbs: List<String> = emptyList())

data class HasValue<T>(override val value: T, val valueDetails: List<ValueDetails> = emptyList()) : ReturnValue<T>()

data class HasFailure<T>(val failure: Result.Failure) : ReturnValue<T>(), ReturnFailure {
    constructor(message: String) : this(Result.Failure(message))
    override val value: T get() = throw toException()
    override fun toFailure(): Result.Failure = failure
    override fun toException(): Exception = ContractException(failure.reportString())
}

data class HasException<T>(val exception: Throwable) : ReturnValue<T>(), ReturnFailure {
    override val value: T get() = throw toException()
    override fun toFailure(): Result.Failure = Result.Failure(exception.message ?: exception.toString())
    override fun toException(): Exception = exception as? Exception ?: Exception(exception)
}

fun <T> List<ReturnValue<T>>.listFold(): ReturnValue<List<T>> {
    val failure = filterIsInstance<ReturnFailure>().firstOrNull()
    return failure?.let { HasFailure(it.toFailure()) } ?: HasValue(map { it.value })
}
