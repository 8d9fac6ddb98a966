/*
 * Pairs a JSON object response body with its path and a resource-id key string.
 */
package io.ralraro.openapi.cache

import io.ralraro.core.value.JSONObjectValue

data class CachedResponse(val path: String, val responseBody: JSONObjectValue, val resourceIdKey: String)
