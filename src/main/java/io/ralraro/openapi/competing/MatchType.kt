/*
 * Three degrees of overlap between examples, and only EQUAL_VALUE is not type sensitive.
 */
package io.ralraro.openapi.competing

enum class MatchType(val typeSensitive: Boolean) {
    EQUAL_VALUE(false), EQUAL_TYPE(true), COMPATIBLE_TYPE(true);
}
