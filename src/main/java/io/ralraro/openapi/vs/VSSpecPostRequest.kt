/*
 * Request body carrying one spec path, read from JSON field specPath.
 */
package io.ralraro.openapi.vs

import com.fasterxml.jackson.annotation.JsonProperty

data class VSSpecPostRequest(@JsonProperty("specPath") val specPath: String)
