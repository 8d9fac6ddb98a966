package io.ralraro.enterprise.internal.examples.core

import io.ralraro.enterprise.internal.template.value.ExampleHandler

/** An example's data, how to read it, and the file it came from. */
data class ExamplePipelineInput<V>(val value: V, val handler: ExampleHandler<V>, val filePath: String)
