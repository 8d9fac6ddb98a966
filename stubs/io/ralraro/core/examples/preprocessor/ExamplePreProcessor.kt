// Stand-in for the core library: the hook that pre-processes example data when it is loaded.
package io.ralraro.core.examples.preprocessor

import io.ralraro.core.Result
import io.ralraro.core.value.Value

class PreProcessorAttributes private constructor(private val values: Map<Key<*>, Any?>) {
    data class Key<T>(val name: String)

    fun <T> put(key: Key<T>, value: T): PreProcessorAttributes = PreProcessorAttributes(values + (key to value))
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: Key<T>): T? = values[key] as T?

    companion object {
        val empty = PreProcessorAttributes(emptyMap())
    }
}

data class ExamplePreProcessResult(val result: Result, val data: Map<String, Value>, val attributes: PreProcessorAttributes)

interface ExamplePreProcessor {
    fun process(rawData: Map<String, Value>, filePath: String?): ExamplePreProcessResult
}
