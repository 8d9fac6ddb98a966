package io.ralraro.openapi.hooks2

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.stub.InterceptorResult

interface InterceptorHook {
    /**
     * Returns the processed JSON object if the hook made changes, or null if it passes through unchanged.
     */
    fun interceptValue(value: JSONObjectValue, hookName: String): JSONObjectValue?

    /**
     * Wraps the result of interceptValue: success when a value is returned, passthrough otherwise.
     */
    fun intercept(value: JSONObjectValue, hookName: String): InterceptorResult<JSONObjectValue> {
        val processed = interceptValue(value, hookName)
        return if (processed != null) {
            InterceptorResult.success(
                interceptorName = hookName,
                originalValue = value,
                processedValue = processed
            )
        } else {
            InterceptorResult.passthrough(hookName)
        }
    }
}
