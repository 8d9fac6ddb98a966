// Stand-in for the core library: describes a product that the licence client knows about.
package io.ralraro.license.core.providers

import io.ralraro.license.core.LicensedProduct

abstract class LicensedProductProvider(
    val priority: Int,
    val product: LicensedProduct,
    val group: String,
    val name: String,
    val version: String
)
