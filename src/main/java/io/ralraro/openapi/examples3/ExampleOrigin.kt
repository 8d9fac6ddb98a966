/*
 * Marks whether an example came from the server or the CLI.
 */
package io.ralraro.openapi.examples3

enum class ExampleOrigin {
    SERVER,
    CLI
}
