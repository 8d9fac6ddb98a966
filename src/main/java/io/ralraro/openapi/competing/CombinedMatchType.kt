/*
 * Reduces several match types to the single one that describes them together.
 */
package io.ralraro.openapi.competing

import io.ralraro.openapi.competing.MatchType.COMPATIBLE_TYPE
import io.ralraro.openapi.competing.MatchType.EQUAL_TYPE
import io.ralraro.openapi.competing.MatchType.EQUAL_VALUE

fun Collection<MatchType>.combinedMatchType(): MatchType {
    if (this.isEmpty() || this.all { it == EQUAL_VALUE }) return EQUAL_VALUE
    // Entries that are not type sensitive are ignored here, so [EQUAL_VALUE, EQUAL_TYPE] gives
    // EQUAL_TYPE.
    return if (filter { it.typeSensitive }.all { it == EQUAL_TYPE }) EQUAL_TYPE else COMPATIBLE_TYPE
}
