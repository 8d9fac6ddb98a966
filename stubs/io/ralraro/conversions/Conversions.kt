// Stand-in for the core library: OpenAPI-specific helpers and example files.
package io.ralraro.conversions

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.examples.preprocessor.preProcessedExample
import io.ralraro.core.pattern.*
import io.ralraro.core.value.*
import io.ralraro.mock.ScenarioStub
import io.ralraro.mock.FuzzyExampleJsonValidator
import io.ralraro.mock.mockFromJSON
import com.jayway.jsonpath.Configuration
import com.jayway.jsonpath.JsonPath
import com.jayway.jsonpath.Option
import io.ralraro.core.utilities.yamlMapper
import java.io.File

/** A body that may be absent: one of the body pattern or no body. */
data class OptionalBodyPattern(override val pattern: AnyPattern) : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver): Result = pattern.matches(sampleData, resolver)
    override fun generate(resolver: Resolver): Value = pattern.generate(resolver)
    companion object {
        fun fromPattern(body: Pattern): OptionalBodyPattern = OptionalBodyPattern(AnyPattern(listOf(body, NoBodyPattern)))
    }
}

/** The spec's own form of a path ({id}), from the pattern form ((id:string)) or from the spec's form. */
fun convertPathParameterStyle(path: String): String = path.replace(Regex("\\(([^:()]+):[^()]*\\)"), "{$1}")

object OpenApiSpecification {
    fun getImplicitOverlayContent(path: String): String =
        File(path).let { File(it.parentFile, "${it.nameWithoutExtension}_overlay.yaml") }.takeIf { it.exists() }?.readText() ?: ""

    /** The spec with the overlay's actions applied: each `target` (a JSONPath) gets `update` merged into it, or is deleted by `remove: true`. */
    fun applyOverlay(content: String, overlayContent: String): String {
        if (overlayContent.isBlank()) return content
        val actions = (yamlMapper.readValue(overlayContent, Map::class.java)["actions"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
        val document = JsonPath.parse(yamlMapper.readValue(content, Any::class.java))
        actions.forEach { action ->
            val target = action["target"]?.toString() ?: return@forEach
            when {
                action["remove"] == true -> document.delete(target)
                action["update"] != null -> JsonPath.using(Configuration.builder().options(Option.AS_PATH_LIST, Option.SUPPRESS_EXCEPTIONS).build())
                    .parse(document.json<Any>()).read<List<String>>(target).orEmpty()
                    .forEach { path -> document.set(path, merged(document.read(path), action["update"])) }
            }
        }
        return yamlMapper.writeValueAsString(document.json<Any>())
    }

    private fun merged(target: Any?, update: Any?): Any? =
        if (target is Map<*, *> && update is Map<*, *>) target + update.mapValues { (key, value) -> merged(target[key], value) } else update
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

    constructor(file: File) : this(preProcessedExample(file), file)

    companion object {
        /** The example; a failure for a schema example (a `value` with no request or response), else the error reading it. */
        fun fromFile(file: File): ReturnValue<ExampleFromFile> =
            runCatching { HasValue(ExampleFromFile(file)) as ReturnValue<ExampleFromFile> }.getOrElse {
                if (isSchemaExample(file)) HasFailure(Result.Failure("${file.name} is a schema example")) else HasException(it)
            }

        private fun isSchemaExample(file: File): Boolean = runCatching {
            FuzzyExampleJsonValidator.fix(preProcessedExample(file)).jsonObject.keys.let { "value" in it && it.none { key -> key in setOf("http-request", "http-response", "partial") } }
        }.getOrDefault(false)
    }
}
