// Stand-in for the core library: the hook that pre-processes example data when it is loaded.
package io.ralraro.core.examples.preprocessor

import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import java.io.File
import java.util.ServiceLoader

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

private val registeredPreProcessors: List<ExamplePreProcessor> by lazy { ServiceLoader.load(ExamplePreProcessor::class.java).toList() }

/** An example file's data, passed through each pre-processor registered for ServiceLoader; a failed result is the example's error. */
fun preProcessedExample(file: File): JSONObjectValue = JSONObjectValue(
    registeredPreProcessors.fold(parsedJSONObject(file.readText()).jsonObject) { data, preProcessor ->
        val processed = preProcessor.process(data, file.path)
        (processed.result as? Result.Failure)?.let { throw ContractException(it.reportString(), file.path) }
        processed.data
    })
