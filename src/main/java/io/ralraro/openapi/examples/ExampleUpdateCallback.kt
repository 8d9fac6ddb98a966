package io.ralraro.openapi.examples

import io.ralraro.core.Scenario
import io.ralraro.core.value.Value

interface ExampleUpdateCallback {
    fun recordBodyValue(
        scenario: Scenario,
        part: ExamplePart,
        exampleKey: String,
        value: Value
    )

    fun recordParamValue(
        scenario: Scenario,
        exampleKey: String,
        param: Param,
        part: ExamplePart
    )

    fun recordFailure(key: String, message: String, data: OpenApiResponseData)
    fun getContent(): String
}
