/*
 * A single-method interface, so any lambda that returns a String can serve as a source.
 */
package io.ralraro.openapi.faker

fun interface StringSource {
    fun resolve(): String
}
