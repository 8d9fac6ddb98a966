/*
 * Receives parameter and body values per scenario and example name, and getContent returns the
 * resulting document text that the updater writes back.
 */
package io.ralraro.openapi.examples

import io.ralraro.core.Scenario
import io.ralraro.core.value.Value

interface ExampleUpdateCallback {
    fun recordBodyValue(
        scenario: Scenario,
        part: ExamplePart,
        exampleName: String,
        value: Value
    )

    fun recordParamValue(
        scenario: Scenario,
        exampleName: String,
        param: Param,
        part: ExamplePart
    )

    fun recordFailure(path: String, method: String, response: OpenApiResponseData)
    fun getContent(): String
}
