// Stand-in for the core library: the value model (JSON-like values used in requests, responses and examples).
package io.ralraro.core.value

import com.fasterxml.jackson.databind.ObjectMapper

private val mapper = ObjectMapper()

sealed interface Value {
    fun toStringLiteral(): String
    fun displayableValue(): String = toStringLiteral()
    fun toUnformattedString(): String = toStringLiteral()
    fun toNativeValue(): Any?
    fun toStringValue(): StringValue = StringValue(toStringLiteral())
    fun findFirstChildByPath(path: String): Value? = null
    /** How many of this value's parts are pattern tokens such as (string): 0 for a concrete value. */
    fun generality(): Int = when (this) {
        is StringValue -> if (isPatternToken()) 1 else 0
        is JSONObjectValue -> jsonObject.values.sumOf { it.generality() }
        is JSONArrayValue -> list.sumOf { it.generality() }
        else -> 0
    }
    /** A pattern of this value's type. */
    fun deepPattern(): io.ralraro.core.pattern.Pattern = when (this) {
        is StringValue -> io.ralraro.core.pattern.StringPattern()
        is NumberValue -> io.ralraro.core.pattern.NumberPattern()
        is BooleanValue -> io.ralraro.core.pattern.BooleanPattern()
        is JSONObjectValue -> io.ralraro.core.pattern.JSONObjectPattern(jsonObject.mapValues { it.value.deepPattern() })
        is JSONArrayValue -> io.ralraro.core.pattern.ListPattern(list.firstOrNull()?.deepPattern() ?: io.ralraro.core.pattern.StringPattern())
        else -> io.ralraro.core.pattern.NullPattern
    }
}

sealed interface ScalarValue : Value {
    val nativeValue: Any?
    override fun toNativeValue(): Any? = nativeValue
}

data class StringValue(val string: String = "") : ScalarValue {
    override val nativeValue: String get() = string
    override fun toStringLiteral(): String = string
    override fun toString(): String = string
    fun isPatternToken(): Boolean = string.startsWith("(") && string.endsWith(")")
}

data class NumberValue(val number: Number) : ScalarValue {
    override val nativeValue: Number get() = number
    override fun toStringLiteral(): String = number.toString()
}

data class BooleanValue(val booleanValue: Boolean) : ScalarValue {
    override val nativeValue: Boolean get() = booleanValue
    override fun toStringLiteral(): String = booleanValue.toString()
}

object NullValue : ScalarValue {
    override val nativeValue: Any? get() = null
    override fun toStringLiteral(): String = "null"
}

object NoBodyValue : Value {
    override fun toStringLiteral(): String = ""
    override fun toNativeValue(): Any? = null
}

val EmptyString = StringValue("")
@get:JvmName("emptyStringValue")
val emptyString = EmptyString

data class JSONObjectValue(val jsonObject: Map<String, Value> = emptyMap()) : Value {
    override fun toStringLiteral(): String = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(toNativeValue())
    override fun toUnformattedString(): String = mapper.writeValueAsString(toNativeValue())
    override fun toNativeValue(): Map<String, Any?> = jsonObject.mapValues { it.value.toNativeValue() }
    override fun toString(): String = toUnformattedString()
    val keys: Set<String> get() = jsonObject.keys
    fun removeKeysNotPresentIn(keys: Set<String>): JSONObjectValue = if (keys.isEmpty()) this else JSONObjectValue(jsonObject.filterKeys { it in keys })
    override fun findFirstChildByPath(path: String): Value? = findFirstChildByPath(path.split("."))
    fun findFirstChildByPath(path: List<String>): Value? {
        val first = jsonObject[path.firstOrNull() ?: return this] ?: return null
        if (path.size == 1) return first
        return (first as? JSONObjectValue)?.findFirstChildByPath(path.drop(1))
    }
}

data class JSONArrayValue(val list: List<Value> = emptyList()) : Value {
    override fun toStringLiteral(): String = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(toNativeValue())
    override fun toUnformattedString(): String = mapper.writeValueAsString(toNativeValue())
    override fun toNativeValue(): List<Any?> = list.map { it.toNativeValue() }
    override fun toString(): String = toUnformattedString()
}

/** Keys of [other] overwrite those of this object; nested objects are merged. */
fun Value.mergeWith(other: Value): Value {
    if (this !is JSONObjectValue || other !is JSONObjectValue) return other
    val merged = jsonObject.toMutableMap()
    other.jsonObject.forEach { (key, value) -> merged[key] = merged[key]?.mergeWith(value) ?: value }
    return JSONObjectValue(merged)
}

fun toValue(native: Any?): Value = when (native) {
    null -> NullValue
    is Value -> native
    is String -> StringValue(native)
    is Number -> NumberValue(native)
    is Boolean -> BooleanValue(native)
    is Map<*, *> -> JSONObjectValue(native.entries.associate { it.key.toString() to toValue(it.value) })
    is List<*> -> JSONArrayValue(native.map { toValue(it) })
    else -> StringValue(native.toString())
}
