/*
 * Holds the field name and the rejected value formatted for a message: arrays give one display
 * string per element. valueWord chooses singular or plural to match the count.
 */
package io.ralraro.openapi.dictionary

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.Value

class DictionaryMismatchException(val fieldName: String, value: Value) : Exception() {
    private val values: List<String> = when(value) {
        !is JSONArrayValue -> listOf(value.displayableValue())
        else -> when(value.list.size) {
            1 -> value.list.first()
                .let(::listOf)
                .map(Value::displayableValue)

            else -> value.list.map(Value::displayableValue)
        }
    }
    val valuesText: String = values.joinToString(", ")
    /**
     * An empty array gives an empty valuesText and the word "value".
     */
    val valueWord: String = if(values.size > 1) "values" else "value"
}
