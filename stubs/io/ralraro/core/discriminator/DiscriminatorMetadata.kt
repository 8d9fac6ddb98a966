// Stand-in for the core library: which discriminator value and schema a generated example stands for.
package io.ralraro.core.discriminator

data class DiscriminatorMetadata(val discriminatorProperty: String = "", val discriminatorValue: String = "", val schemaName: String = "")
