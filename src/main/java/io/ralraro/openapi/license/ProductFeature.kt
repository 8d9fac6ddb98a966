/*
 * Declares a two-constant enum of product features; ordinals follow declaration order.
 */
package io.ralraro.openapi.license

enum class ProductFeature{
    EXAMPLES,VIRTUAL_SERVICE
}
