package io.ralraro.openapi.hooks2

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.stub.InterceptorResult

/**
 * Transforms a [JSONObjectValue] found at a given path.
 */
fun interface JsonObjectInterceptor {
    /**
     * Return a transformed object, or null to leave unchanged.
     *
     * @param json the current object value
     * @param path the path where this object appears
     * @return transformed value, or null for passthrough
     */
    fun transform(json: JSONObjectValue, path: String): JSONObjectValue?

    fun intercept(json: JSONObjectValue, path: String): InterceptorResult<JSONObjectValue> {
        val transformed = transform(json, path) ?: return InterceptorResult.passthrough(path)
        return InterceptorResult.success(path, json, transformed)
    }
}
