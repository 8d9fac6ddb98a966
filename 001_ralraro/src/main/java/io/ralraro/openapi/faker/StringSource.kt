package io.ralraro.openapi.faker

internal fun interface StringSource {
    fun resolve(): String
}
