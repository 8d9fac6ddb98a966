/*
 * Adapts Ralraro Value trees to generic example template handling. It classifies values into
 * kinds and lazily walks object entries and array elements. It also rebuilds strings, objects and
 * arrays, parses raw template text, and renders values back to JSON text. Values that are not
 * containers yield empty entry and element sequences, so recursive traversal ends at leaves and at
 * unrecognised values.
 */
package io.ralraro.openapi.internal.value.converter

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.pattern.parsedJsonValue
import io.ralraro.core.utilities.jsonStringToValue
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.enterprise.internal.template.value.ExampleHandler
import io.ralraro.enterprise.internal.template.value.ExampleResolver
import io.ralraro.enterprise.internal.template.value.IndexedNode
import io.ralraro.enterprise.internal.template.value.KeyedNode
import io.ralraro.enterprise.internal.template.value.TemplateParseResult
import io.ralraro.enterprise.internal.template.value.ValueKind

class ValueConverter : ExampleHandler<Value>, ExampleResolver<Value> {
    private companion object {
        /**
         * One Jackson mapper with the Kotlin module is shared by all instances and is used by
         * toJsonText to quote and escape strings.
         */
        private val objectMapper = ObjectMapper().registerKotlinModule()

        fun getObjectMapper(): ObjectMapper = objectMapper
    }

    override fun typeOf(value: Value): ValueKind = when (value) {
        is NullValue -> ValueKind.NULL
        is StringValue -> ValueKind.STRING
        is NumberValue -> ValueKind.NUMBER
        is BooleanValue -> ValueKind.BOOLEAN
        is JSONArrayValue -> ValueKind.ARRAY
        is JSONObjectValue -> ValueKind.OBJECT
        else -> ValueKind.OTHER
    }

    /**
     * Only a StringValue gives text; a number, boolean, null or container returns null here.
     */
    override fun stringValueOf(value: Value): String? = (value as? StringValue)?.nativeValue

    override fun entries(value: Value): Sequence<KeyedNode<Value>> {
        if (value !is JSONObjectValue) return emptySequence()
        return value.jsonObject.entries.asSequence().map(::toKeyedValue)
    }

    override fun elements(value: Value): Sequence<IndexedNode<Value>> {
        if (value !is JSONArrayValue) return emptySequence()
        return value.list.asSequence()
            .mapIndexed(::toIndexedValue)
    }

    override fun fromString(raw: String): Value = StringValue(raw)

    /**
     * associate keeps the last pair for a repeated key, so if properties holds key a twice, the
     * later value replaces the earlier one.
     */
    override fun fromEntries(properties: List<KeyedNode<Value>>): Value =
        JSONObjectValue(properties.associate { it.key to it.value })

    override fun fromElements(elements: List<Value>): Value = JSONArrayValue(elements)

    // Strict JSON parsing first; the lenient grammar parser is the fallback, and a failure reports the strict parser's message
    override fun parseTemplate(raw: String): TemplateParseResult<Value> = runCatching {
        val value = jsonStringToValue(raw)
        // The reported kind comes from typeOf on the parsed value, not from the raw text.
        TemplateParseResult.Parsed(value, typeOf(value))
    }.getOrElse { throwable ->
        runCatching { parsedJsonValue(raw) }
            .map { value -> TemplateParseResult.Parsed(value, typeOf(value)) }
            .getOrElse { _ -> TemplateParseResult.Failed(throwable.message ?: "Could not parse template value") }
    }

    /**
     * Strings go through Jackson so quotes are added and special characters escaped, for example
     * a"b is written as "a\"b". NullValue becomes the bare literal null, and every other value
     * uses its unformatted string form.
     */
    override fun toJsonText(value: Value): String = when (value) {
        is NullValue -> "null"
        is StringValue -> objectMapper.writeValueAsString(value.nativeValue)
        else -> value.toUnformattedString()
    }

    /**
     * Takes a Map.Entry so it can be passed by reference to map; KeyedNode receives the value
     * first and the key second.
     */
    private fun toKeyedValue(entry: Map.Entry<String, Value>): KeyedNode<Value> =
        KeyedNode(entry.value, entry.key)

    /**
     * The (index, value) parameter order matches the mapIndexed callback, which lets elements pass
     * this function by reference.
     */
    private fun toIndexedValue(index: Int, value: Value): IndexedNode<Value> =
        IndexedNode(value, index)
}
