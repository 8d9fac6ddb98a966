/*
 * Possible outcomes recorded in a FixExampleResult when fixing an example file.
 */
package io.ralraro.openapi.examples3

enum class FixExampleStatus {
    SUCCEDED,
    SKIPPED,
    FAILED
}
