/*
 * Lists where a parameter can be placed: path, query or header.
 */
package io.ralraro.openapi.examples

enum class ParamLocation { PATH, QUERY, HEADER }
