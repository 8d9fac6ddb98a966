/*
 * Shared key names; the body, status, method and header ones label fields of the records
 * recordExchange builds.
 */
package io.ralraro.openapi.cache

const val idKey = "id"
const val idFieldExtension = "x-id-field"
const val foreignKeysExtension = "x-foreign-keys"
const val requestBodyKey = "requestBody"
const val responseBodyKey = "responseBody"
const val statusCodeKey = "statusCode"
const val methodKey = "method"
const val requestHeadersKey = "requestHeaders"
const val responseHeadersKey = "responseHeaders"
