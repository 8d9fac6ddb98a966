package io.ralraro.openapi.service

import io.ralraro.core.examples.preprocessor.PreProcessorAttributes

/** The attributes that the OpenAPI example pre-processor adds to its result. */
object OpenApiExamplePreProcessorAttributes {
    val TraceIndex = PreProcessorAttributes.Key<Any>("traceIndex")
}
