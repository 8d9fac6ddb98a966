/*
 * Outcome of fixing one example file, with status and optional error.
 */
package io.ralraro.openapi.examples3

data class FixExampleResult(
    val status: FixExampleStatus,
    val exampleFileName: String,
    val error: Throwable? = null
)
