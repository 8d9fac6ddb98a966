/*
 * Edits an OpenAPI file held in memory by writing captured example values, parameter examples and
 * failed-response data into it, then serializes it back. The file is read as YAML, rewritten as
 * JSON and kept in one JsonPath DocumentContext that every method reads and mutates. Each write
 * first turns path and method into a segment list, follows local $ref links through resolvePath,
 * creates missing containers, and then sets the value. Segment lists are turned into JsonPath
 * strings only at the point of use, and getContent gives the edited text.
 */
package io.ralraro.openapi.examples

import com.fasterxml.jackson.databind.ObjectMapper
import com.jayway.jsonpath.Configuration
import com.jayway.jsonpath.DocumentContext
import com.jayway.jsonpath.JsonPath
import com.jayway.jsonpath.Option
import io.ktor.util.toLowerCasePreservingASCIIRules
import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Scenario
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.yamlMapper
import io.ralraro.core.value.Value
import io.ralraro.openapi.util.yaml
import java.io.File

class OpenApiDocumentEditor(private val file: File) : ExampleUpdateCallback {
    /**
     * Missing paths read as null instead of throwing, because of SUPPRESS_EXCEPTIONS and
     * DEFAULT_PATH_LEAF_TO_NULL. The existence checks below (read(...) == null) depend on this.
     */
    private val document: DocumentContext = try {
        val config = Configuration.builder()
            .options(Option.SUPPRESS_EXCEPTIONS, Option.DEFAULT_PATH_LEAF_TO_NULL)
            .build()
        JsonPath.using(config)
            .parse(ObjectMapper().writeValueAsString(yamlMapper.readTree(file)))
    } catch (t: Throwable) {
        // Any read or parse failure is reported as a ContractException carrying the file's
        // canonical path.
        throw ContractException("Failed to parse ${file.canonicalPath}:\n${t.message}", file.canonicalPath)
    }

    override fun recordBodyValue(scenario: Scenario, part: ExamplePart, exampleName: String, value: Value) {
        // The path ends at the media type entry, e.g.
        // paths["/pets"].post.requestBody.content["application/json"], and resolvePath redirects
        // it to a referenced requestBody or response if one is met.
        val partPath = scenarioPath(scenario, part)
        val resolvedPartPath = resolvePath(partPath)
        ensureExamples(resolvedPartPath)
        val examplePath = resolvedPartPath + "examples" + exampleName

        // An existing named example is overwritten in place. A new one is stored as a shared
        // component and linked by $ref.
        val exists = try {
            document.read<Any?>(examplePath.toJsonPath()) != null
        } catch (t: Throwable) {
            logger.log("Failed to read example at path ${examplePath.toJsonPath()}: ${t.message}")
            throw t
        }
        if (exists) {
            setNativeValue(examplePath, value)
        } else {
            writeExampleComponent(examplePath, value, part)
        }
    }

    override fun recordParamValue(scenario: Scenario, exampleName: String, param: Param, part: ExamplePart) {
        // Candidates that cannot be resolved are dropped, because resolvePath throws. The first
        // candidate that holds a matching parameter wins, so operation-level parameters take
        // precedence over path-level ones.
        val requestPartPaths = parameterPaths(scenario, part).mapNotNull { runCatching { resolvePath(it) }.getOrNull() }
        val paramContainerPath = requestPartPaths.firstNotNullOfOrNull { candidate ->
            runCatching { findParameter(candidate, param) }.getOrNull()
        }
            ?: throw ContractException(
                "Could not find parameter ${param.name} (${param.location}) in ${
                    requestPartPaths.joinToString {
                        it.toJsonPath()
                    }
                }"
            )
        ensureExamples(paramContainerPath)
        val examplesPath = paramContainerPath + "examples" + exampleName
        // Any example already under this name is replaced whole by a fresh map holding only
        // "value". The path may point into a referenced parameter component rather than the
        // operation.
        val exampleValue = mapOf("value" to param.value.toNativeValue()).toMutableMap()
        document.set(examplesPath.toJsonPath(), exampleValue)
    }

    override fun recordFailure(path: String, method: String, response: OpenApiResponseData) {
        // resolvePath throws if the path or method is not already in the document. Only the
        // responses map itself is created here.
        val operationPath = resolvePath(listOf("paths", "[\"${convertPathParameterStyle(path)}\"]", method.toLowerCasePreservingASCIIRules())) + "responses"

        if (document.read<Any?>(operationPath.toJsonPath()) == null)
            document.set(operationPath.toJsonPath(), linkedMapOf<String, Any?>())
        val responsePath = operationPath + "[\"${response.status}\"]"
        val responseNode = document.read<Any?>(responsePath.toJsonPath())
        // A response given by $ref is read from its target. The merged result is written back at
        // responsePath, so that entry becomes an inline object.
        val responseMap = when (responseNode) {
            null -> emptyMap()
            is Map<*, *> -> resolveObject(responseNode, responsePath)
            else -> throw ContractException(
                "Expected response object at ${responsePath.toJsonPath()}",
                responsePath.toJsonPath()
            )
        }
        val updatedResponse = buildResponseMap(responseMap, response)

        // Schemas are merged before the response is set, so the $refs the new response may carry
        // have their component schemas present.
        mergeSchemas(response.componentsSchemas)
        document.set(responsePath.toJsonPath(), updatedResponse)
    }

    private fun mergeSchemas(schemas: Map<String, Any?>) {
        if (schemas.isEmpty())
            return
        val existingSchemas = (document.read<Any?>("$.components.schemas") as? Map<*, *>)?.toStringKeyMap(listOf("components", "schemas")) ?: emptyMap()
        val mergedSchemas = existingSchemas.toMutableMap().apply {
            // Incoming schemas replace existing schemas of the same name, and other existing
            // schemas are kept.
            putAll(schemas)
        }
        // $.components is created first so that the schemas key has a parent map to be set into.
        if (document.read<Any?>("$.components") == null) {
            document.set("$.components", mutableMapOf<String, Any?>())
        }
        document.set("$.components.schemas", mergedSchemas)
    }

    private fun ensureExamples(path: List<String>) {
        val examples = path + "examples"
        // Idempotent: an existing examples map is written back unchanged and only a missing one
        // becomes an empty map.
        document.set(
            examples.toJsonPath(),
            document.read<Any?>(examples.toJsonPath()) ?: linkedMapOf<String, Any?>()
        )
    }

    private fun resolveObject(node: Map<*, *>, path: List<String>): Map<String, Any?> {
        // Only one level of $ref is followed. A target that is itself a $ref is returned as it is.
        val ref = node["\$ref"] as? String ?: return node.toStringKeyMap(path)
        val targetPath = ref.toPathSegments()
        val resolvedNode = document.read<Any?>(targetPath.toJsonPath())
            ?: throw ContractException("Unable to resolve OpenAPI reference: $ref")
        return (resolvedNode as? Map<*, *>)?.toStringKeyMap(path)
            ?: throw ContractException("Expected map at resolved OpenAPI reference: $ref")
    }

    private fun buildResponseMap(
        base: Map<String, Any?>,
        response: OpenApiResponseData
    ): Map<String, Any?> {
        val updated = base.toMutableMap()
        val existingDescription = updated["description"] as? String
        // An existing non-blank description is never overwritten.
        if (existingDescription.isNullOrBlank() && !response.description.isNullOrBlank()) {
            updated["description"] = response.description
        }
        if (response.headers.isNotEmpty()) {
            val currentHeaders = (updated["headers"] as? Map<*, *>)?.toStringKeyMap(emptyList()) ?: emptyMap()
            // Map addition lets incoming headers replace existing headers with the same name.
            val mergedHeaders = currentHeaders + response.headers
            updated["headers"] = mergedHeaders
        }
        val mediaType = response.mediaType
        val mediaTypeContent = response.mediaTypeContent
        if (mediaType != null && mediaTypeContent.isNotEmpty()) {
            val currentContent = (updated["content"] as? Map<*, *>)?.toStringKeyMap(emptyList()) ?: emptyMap()
            // Only the entry for this media type is replaced. For example, with existing
            // application/json and text/plain entries and incoming application/json, the
            // text/plain entry is kept.
            updated["content"] = currentContent.toMutableMap().apply {
                put(mediaType, mediaTypeContent)
            }
        }
        return updated
    }

    /**
     * The path is used only in the error message, for a map whose key is not a String.
     */
    private fun Map<*, *>.toStringKeyMap(path: List<String>): Map<String, Any?> =
        entries.associate { (key, value) ->
            (key as? String
                ?: throw ContractException(
                    "Expected string key in object map",
                    path.toJsonPath()
                )) to value
        }

    private fun setNativeValue(examplePath: List<String>, value: Value) {
        // Resolving through the example follows its $ref, so for a linked example the value is
        // written into the component under #/components/examples. The value key must already
        // exist, or resolvePath throws.
        val valuePath = resolvePath(examplePath + "value")
        document.set(valuePath.toJsonPath(), value.toNativeValue())
    }

    private fun writeExampleComponent(examplePath: List<String>, value: Value, part: ExamplePart) {
        val exampleName = examplePath.last()
        val componentsRef = when (part) {
            // The suffix keeps request and response examples with the same name from overwriting
            // each other's component.
            ExamplePart.REQUEST -> "#/components/examples/${exampleName}_request"
            ExamplePart.RESPONSE -> "#/components/examples/${exampleName}_response"
        }

        val component = mutableMapOf<String, Any?>(
            "value" to value.toNativeValue()
        )

        // The component must be written before the $ref that points to it is set at the example's
        // own path.
        ensureComponentsExamples()
        val segments = componentsRef.toPathSegments()
        document.set(segments.toJsonPath(), component)

        document.set(examplePath.toJsonPath(), mutableMapOf<String, Any?>("\$ref" to componentsRef))
    }

    private fun ensureComponentsExamples() {
        // A components node that is neither null nor a map is left untouched.
        when (val components = document.read<Any?>("$.components")) {
            null -> document.set(
                "$.components",
                mutableMapOf("examples" to linkedMapOf<String, Any?>())
            )

            is Map<*, *> -> if (!components.containsKey("examples")) {
                document.set("$.components.examples", linkedMapOf<String, Any?>())
            }

            else -> {}
        }
    }

    // Walks the path segment by segment, following any local $ref met on the way
    private fun resolvePath(path: List<String>): List<String> {
        // The path restarts at the target whenever a node has $ref, and later segments are
        // appended to it. For example, requestBody = {$ref: "#/components/requestBodies/Pet"}
        // followed by content becomes components, requestBodies, Pet, content. A $ref on the last
        // segment is followed once.
        var currentPath = emptyList<String>()
        for (segment in path) {
            val candidatePath = currentPath + segment
            // This throws a plain Exception, not a ContractException, and recordParamValue's
            // runCatching relies on catching it.
            val node = document.read<Any?>(candidatePath.toJsonPath()) ?: throw Exception(
                "Could not find ${candidatePath.toJsonPath()} from ${path.toJsonPath()}"
            )

            val ref = (node as? Map<*, *>)?.get("\$ref") as? String
            currentPath = if (ref != null)
                ref.toPathSegments()
            else candidatePath
        }

        return currentPath
    }

    private fun String.toPathSegments(): List<String> {
        // Only same-document references (starting "#/") are accepted.
        if (!startsWith("#/")) {
            throw ContractException("External OpenAPI reference are unsupported: $this")
        }
        // For example, "#/components/schemas/a~1b" becomes ["components"], ["schemas"], ["a/b"],
        // with each segment bracketed so keys containing dots or slashes stay intact.
        return drop(2).split("/").map { token ->
            unescapePointerToken(token)
        }.map { "[\"$it\"]" }
    }

    // JSON Pointer escapes: ~1 stands for '/', ~0 for '~'
    private fun unescapePointerToken(token: String): String =
        token.replace("~1", "/").replace("~0", "~")

    private fun scenarioPath(scenario: Scenario, part: ExamplePart): List<String> {
        // The method is lowercased to match OpenAPI operation keys such as get and post.
        val operationPath = listOf("paths", "[\"${convertPathParameterStyle(scenario.path)}\"]", scenario.method.toLowerCasePreservingASCIIRules())
        return operationPath + bodyPath(part, scenario) + "content" + "[\"${contentTypeOf(scenario, part)}\"]"
    }

    private fun parameterPaths(scenario: Scenario, part: ExamplePart): List<List<String>> {
        val requestPaths = listOf(
            listOf("paths", "[\"${convertPathParameterStyle(scenario.path)}\"]", scenario.method.toLowerCasePreservingASCIIRules(), "parameters"),
            listOf("paths", "[\"${convertPathParameterStyle(scenario.path)}\"]", "parameters"),
        )
        // Request parameters are looked up in the operation and then in the path item. Response
        // "parameters" are the headers map of the response chosen by statusInDescription.
        return when (part) {
            ExamplePart.REQUEST -> requestPaths
            ExamplePart.RESPONSE -> listOf(listOf("paths", "[\"${convertPathParameterStyle(scenario.path)}\"]", scenario.method.toLowerCasePreservingASCIIRules()) + bodyPath(part, scenario) + "headers")
        }
    }

    private fun findParameter(path: List<String>, param: Param): List<String> {
        // A list is an OpenAPI parameters array. A map is a response headers object, keyed by
        // header name.
        return when (val node = document.read<Any?>(path.toJsonPath())) {
            is List<*> -> {
                node.withIndex().firstNotNullOfOrNull { (idx, item) ->
                    val map = item as? Map<*, *> ?: return@firstNotNullOfOrNull null
                    map.matchParameter(path + "[$idx]", param)
                }
            }

            is Map<*, *> -> {
                node.entries.firstNotNullOfOrNull { (key, value) ->
                    if (key !is String || value !is Map<*, *>) return@firstNotNullOfOrNull null
                    // Header maps are keyed by name, so name and location are filled in from the key
                    (value + ("name" to key) + ("in" to "header")).matchParameter(
                        params = path + "[\"$key\"]",
                        param = param
                    )
                }
            }
            else -> null
        } ?: throw ContractException(
            "Could not find parameter ${param.name} (${param.location})",
            path.toJsonPath()
        )
    }

    private fun Map<*, *>.matchParameter(
        params: List<String>,
        param: Param
    ): List<String>? {
        val ref = this["\$ref"] as? String
        val refParamPath = ref?.toPathSegments() ?: params
        // For a $ref the target parameter is read. Otherwise the entry at its own path is read,
        // falling back to this map. The returned path is the target's, so examples land on the
        // shared parameter component.
        val refParam = document.read<Map<*, *>?>(refParamPath.toJsonPath()) ?: this
        val paramName = refParam["name"] as? String ?: this["name"] as? String
        val location = refParam["in"] as? String ?: this["in"] as? String
        // Location is compared without case to the enum name, e.g. "query" matches QUERY.
        return refParamPath.takeIf { paramName.matchesName(param) && location.equals(param.location.name, ignoreCase = true) }
    }

    private fun String?.matchesName(param: Param): Boolean {
        return when (param.location) {
            // Header names match without case, as HTTP headers do. All other parameter names must
            // match exactly.
            ParamLocation.HEADER -> this.equals(param.name, ignoreCase = true)
            else -> this == param.name
        }
    }

    // Joins segments into a JsonPath; bracketed segments are appended without a dot
    private fun List<String>.toJsonPath(): String {
        // At least one segment is required, because reduce throws on an empty list. For example,
        // ["paths", "[\"/pets\"]", "get"] becomes "$.paths[\"/pets\"].get".
        val path = this.reduce { acc, segment ->
            if(segment.startsWith("[")) acc + segment else "$acc.$segment"
        }
        return "$.$path"
    }

    private fun bodyPath(part: ExamplePart, scenario: Scenario) = when (part) {
        ExamplePart.REQUEST -> listOf("requestBody")
        ExamplePart.RESPONSE -> listOf("responses", scenario.statusInDescription)
    }

    private fun contentTypeOf(scenario: Scenario, part: ExamplePart): String {
        return when(part) {
            // A pattern with no content type falls back to application/json.
            ExamplePart.REQUEST -> scenario.httpRequestPattern.headersPattern.contentType ?: "application/json"
            ExamplePart.RESPONSE -> scenario.httpResponsePattern.headersPattern.contentType ?: "application/json"
        }
    }

    override fun getContent(): String {
        // Only the lowercase extensions yaml and yml produce YAML. Every other extension,
        // including uppercase ones, produces JSON.
        return when(file.extension) {
            "yaml", "yml" -> yaml.dump(document.json())
            else -> ObjectMapper().writeValueAsString(document.json())
        }
    }
}
