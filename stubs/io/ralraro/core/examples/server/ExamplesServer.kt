// Stand-in for the core library: schema examples and the examples server's fix response.
package io.ralraro.core.examples.server

import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.examples.preprocessor.preProcessedExample
import io.ralraro.core.value.Value
import java.io.File

data class FixExampleResponse(val exampleFile: File, val errorMessage: String? = null)

class SchemaExample(val file: File, val schemaBasedOn: String, val discriminatorBasedOn: String?, val value: Value) {
    companion object {
        fun fromFile(file: File): ReturnValue<SchemaExample> = runCatching {
            val json = preProcessedExample(file).jsonObject
            HasValue(SchemaExample(file, json["schemaBasedOn"]?.toStringLiteral() ?: file.nameWithoutExtension,
                json["discriminatorBasedOn"]?.toStringLiteral(), json["value"] ?: io.ralraro.core.value.NullValue)) as ReturnValue<SchemaExample>
        }.getOrElse { HasException(it) }
    }
}
