/*
 * Pairs a named Value with the request location it belongs to.
 */
package io.ralraro.openapi.examples

import io.ralraro.core.value.Value

data class Param (val name: String, val value: Value, val location: ParamLocation) {
    companion object factory {
        /**
         * Takes the entry's key as the name and its value as the parameter value.
         */
        fun fromEntry(location: ParamLocation, entry: Map.Entry<String, Value>): Param {
            return Param(
                entry.key,
                entry.value,
                location
            )
        }
    }
}
