/*
 * Turns a raw example map into a pre-processed result by running it through one shared pipeline.
 * The map is wrapped as a JSON object and executed, and the pipeline's output replaces the data
 * only when that output is still a JSON object. The pipeline's result and trace index are returned
 * alongside the data.
 */
package io.ralraro.openapi.service

import io.ralraro.core.examples.preprocessor.ExamplePreProcessResult
import io.ralraro.core.examples.preprocessor.ExamplePreProcessor
import io.ralraro.core.examples.preprocessor.PreProcessorAttributes
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.enterprise.internal.examples.core.ExamplePipelineInput
import io.ralraro.enterprise.internal.examples.pipeline.source.NamedValueSource
import io.ralraro.enterprise.internal.examples.pipeline.ExampleTracker
import io.ralraro.enterprise.internal.examples.pipeline.ExampleSourceSet
import io.ralraro.enterprise.internal.examples.pipeline.ExamplePipeline
import io.ralraro.enterprise.internal.examples.pipeline.resolver.DefaultExampleResolver
import io.ralraro.openapi.internal.value.converter.ValueConverter

/**
 * OpenAPI-specific [ExamplePreProcessor] implementation.
 *
 * Runs example data through an [ExamplePipeline] backed by system-property and
 * environment sources, and records the resulting trace index in the attributes.
 */
class OpenApiExamplePreProcessor : ExamplePreProcessor {
    companion object {
        /**
         * Each source looks up a key by name, from JVM system properties or process environment
         * variables; both lookups return null when the key is absent.
         */
        private val sourceList = listOf(
            NamedValueSource("system-property") { System.getProperty(it) },
            NamedValueSource("environment") { System.getenv(it) }
        )

        /**
         * Built once in the companion, so every instance and every call shares the same pipeline
         * and tracker.
         */
        private val pipeline: ExamplePipeline<Value> = ExamplePipeline(
            ValueConverter(),
            ValueConverter(),
            DefaultExampleResolver(),
            ExampleSourceSet(sourceList),
            ExampleTracker()
        )
    }

    override fun process(rawData: Map<String, Value>, filePath: String?): ExamplePreProcessResult {
        // A null file path is passed on as an empty string.
        val pipelineResult = pipeline.execute(
            ExamplePipelineInput(
                JSONObjectValue(rawData),
                ValueConverter(),
                filePath ?: ""
            )
        )

        // Non-object output, such as an array, falls back to the untouched raw data, so a map is
        // always returned.
        val data = (pipelineResult.output().value() as? JSONObjectValue ?: JSONObjectValue(rawData)).jsonObject
        val attrs = PreProcessorAttributes.empty.put(
            OpenApiExamplePreProcessorAttributes.TraceIndex,
            pipelineResult.traceIndex()
        )

        return ExamplePreProcessResult(
            pipelineResult.result(),
            data,
            attrs
        )
    }
}
