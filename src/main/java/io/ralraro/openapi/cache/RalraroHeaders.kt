/*
 * Holds string constants for header names, including the spec id header.
 */
package io.ralraro.openapi.cache

object RalraroHeaders {
    private const val PRIVATE_MARKER = "vs"
    const val SPEC_ID_HEADER = "X-Ralraro-Spec-Id"
}
