/*
 * Holds the names of two environment variables, one for aliases and one for enabling.
 */
package io.ralraro.openapi.faker

internal object FakerEnvironment {
    const val ALIASES_ENV_VAR = "RALRARO_FAKER_ALIASES"
    const val ENABLE_ENV_VAR = "RALRARO_ENABLE_FAKER"
}
