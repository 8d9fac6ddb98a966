// Stand-in for the core library: OpenAPI-specific helpers and example files.
package io.ralraro.conversions

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.*
import io.ralraro.core.value.*
import io.ralraro.mock.ScenarioStub
import io.ralraro.mock.mockFromJSON
import java.io.File

/** A body that may be absent: one of the body pattern or no body. */
data class OptionalBodyPattern(override val pattern: AnyPattern) : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver): Result = pattern.matches(sampleData, resolver)
    override fun generate(resolver: Resolver): Value = pattern.generate(resolver)
    companion object {
        fun fromPattern(body: Pattern): OptionalBodyPattern = OptionalBodyPattern(AnyPattern(listOf(body, NoBodyPattern)))
    }
}

/** Turns OpenAPI path parameters ({id}) into the pattern form (id:string). */
fun convertPathParameterStyle(path: String): String = path.replace(Regex("\\{([^}]+)}"), "($1:string)")

object OpenApiSpecification {
    fun getImplicitOverlayContent(path: String): String =
        File(path).let { File(it.parentFile, "${it.nameWithoutExtension}_overlay.yaml") }.takeIf { it.exists() }?.readText() ?: ""

    /** The stand-in applies no overlay actions: the spec is served as it is. */
    fun applyOverlay(content: String, overlayContent: String): String = content
}

class ExampleFromFile(val json: JSONObjectValue, val file: File) {
    private val stub: ScenarioStub = mockFromJSON(json.jsonObject)
    val value: JSONObjectValue get() = json
    val testName: String get() = json.jsonObject["name"]?.toStringLiteral() ?: file.nameWithoutExtension
    val request: HttpRequest get() = stub.request
    val response: HttpResponse get() = stub.response
    val requestBody: Value get() = stub.requestElsePartialRequest().body
    val responseBody: Value get() = stub.response().body
    val discriminatorBasedOn: String? get() = json.jsonObject["discriminatorBasedOn"]?.toStringLiteral()
    val schemaBasedOn: String? get() = json.jsonObject["schemaBasedOn"]?.toStringLiteral()
    fun isPartial(): Boolean = stub.isPartial()
    fun requestElsePartialRequest(): HttpRequest = stub.requestElsePartialRequest()
    fun response(): HttpResponse = stub.response()

    constructor(file: File) : this(parsedJSONObject(file.readText()), file)

    companion object {
        fun fromFile(file: File): ReturnValue<ExampleFromFile> =
            runCatching { HasValue(ExampleFromFile(file)) as ReturnValue<ExampleFromFile> }.getOrElse { HasException(it) }
    }
}
