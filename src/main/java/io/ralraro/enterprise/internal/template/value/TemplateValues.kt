package io.ralraro.enterprise.internal.template.value

/** The kinds of value that a template engine tells apart. */
enum class ValueKind { NULL, STRING, NUMBER, BOOLEAN, ARRAY, OBJECT, OTHER }

/** A value under its key in an object. */
data class KeyedNode<V>(val value: V, val key: String)

/** A value at its index in an array. */
data class IndexedNode<V>(val value: V, val index: Int)

sealed interface TemplateParseResult<out V> {
    data class Parsed<V>(val value: V, val kind: ValueKind) : TemplateParseResult<V>
    data class Failed(val message: String) : TemplateParseResult<Nothing>
}

/** Reads the shape of values of type V. */
interface ExampleHandler<V> {
    fun typeOf(value: V): ValueKind
    fun stringValueOf(value: V): String?
    fun entries(value: V): Sequence<KeyedNode<V>>
    fun elements(value: V): Sequence<IndexedNode<V>>
}

/** Builds values of type V. */
interface ExampleResolver<V> {
    fun fromString(raw: String): V
    fun fromEntries(properties: List<KeyedNode<V>>): V
    fun fromElements(elements: List<V>): V
    fun parseTemplate(raw: String): TemplateParseResult<V>
    fun toJsonText(value: V): String
}
