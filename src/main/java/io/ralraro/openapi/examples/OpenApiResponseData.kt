/*
 * Carries one response's status, its optional media type and description, and header, content and
 * schema maps that default to empty.
 */
package io.ralraro.openapi.examples

data class OpenApiResponseData(
    val status: String,
    val mediaType: String? = null,
    val description: String? = null,
    val headers: Map<String, Any> = emptyMap(),
    val mediaTypeContent: Map<String, Any> = emptyMap(),
    val componentsSchemas: Map<String, Any> = emptyMap(),
)
