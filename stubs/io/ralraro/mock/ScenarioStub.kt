// Stand-in for the core library: an example (stub) of one request and its response, read from a JSON file.
package io.ralraro.mock

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.QueryParameters
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.examples.preprocessor.preProcessedExample
import io.ralraro.core.value.*
import java.io.File

data class ScenarioStub(
    val request: HttpRequest = HttpRequest(),
    val response: HttpResponse = HttpResponse(0),
    val delayInMilliseconds: Long? = null,
    val filePath: String? = null,
    val name: String? = null,
    val partial: ScenarioStub? = null,
    val data: JSONObjectValue = JSONObjectValue()
) {
    fun requestElsePartialRequest(): HttpRequest = partial?.request ?: request
    fun response(): HttpResponse = partial?.response ?: response
    fun isPartial(): Boolean = partial != null
    fun updateRequest(request: HttpRequest): ScenarioStub = copy(request = request)
    fun updateResponse(response: HttpResponse): ScenarioStub = copy(response = response)
    fun toJSON(): JSONObjectValue = JSONObjectValue(mapOf("http-request" to request.toJSON(), "http-response" to response.toJSON()))

    companion object {
        fun readFromFile(file: File): ScenarioStub = mockFromJSON(preProcessedExample(file).jsonObject).copy(filePath = file.path)
    }
}

private fun Value?.stringMap(): Map<String, String> = (this as? JSONObjectValue)?.jsonObject.orEmpty().mapValues { it.value.toStringLiteral() }

fun requestFromJSON(json: Map<String, Value>): HttpRequest = HttpRequest(
    method = json["method"]?.toStringLiteral(),
    path = json["path"]?.toStringLiteral(),
    headers = json["headers"].stringMap(),
    body = json["body"] ?: NoBodyValue,
    queryParams = QueryParameters(json["query"].stringMap())
)

fun responseFromJSON(json: Map<String, Value>): HttpResponse = HttpResponse(
    status = json["status"]?.toStringLiteral()?.toIntOrNull() ?: throw ContractException("http-response must contain a status"),
    headers = json["headers"].stringMap(),
    body = json["body"] ?: NoBodyValue
)

fun mockFromJSON(mockSpec: Map<String, Value>): ScenarioStub {
    val partial = mockSpec["partial"] as? JSONObjectValue
    if (partial != null) return ScenarioStub(partial = mockFromJSON(partial.jsonObject), data = JSONObjectValue(mockSpec))
    val request = mockSpec["http-request"] as? JSONObjectValue ?: throw ContractException("Example must contain http-request")
    val response = mockSpec["http-response"] as? JSONObjectValue ?: throw ContractException("Example must contain http-response")
    return ScenarioStub(requestFromJSON(request.jsonObject), responseFromJSON(response.jsonObject),
        mockSpec["delay-in-milliseconds"]?.toStringLiteral()?.toLongOrNull(), name = mockSpec["name"]?.toStringLiteral(), data = JSONObjectValue(mockSpec))
}

/** Reshapes an example's JSON so that it has the keys of an example file. */
object FuzzyExampleJsonValidator {
    fun fix(example: JSONObjectValue): JSONObjectValue = JSONObjectValue(example.jsonObject.mapKeys { (key, _) ->
        when (key.lowercase().replace("_", "-")) {
            "request", "http-request", "httprequest" -> "http-request"
            "response", "http-response", "httpresponse" -> "http-response"
            else -> key
        }
    })
}
