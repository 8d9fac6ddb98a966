/*
 * Selects which side of an example is recorded; REQUEST is processed first.
 */
package io.ralraro.openapi.examples

enum class ExamplePart {
    REQUEST,
    RESPONSE
}
