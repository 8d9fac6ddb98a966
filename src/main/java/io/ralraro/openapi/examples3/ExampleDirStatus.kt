/*
 * Whether an example directory was newly made or already existed.
 */
package io.ralraro.openapi.examples3

enum class ExampleDirStatus {
    CREATED, EXISTED
}
