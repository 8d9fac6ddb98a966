/*
 * Rewrites example files so their request and response bodies keep only the keys the object
 * patterns list. The spec is parsed with an overlay applied, each example in the directory is
 * matched to an operation, and its bodies are filtered against that operation's resolved body
 * patterns before the file is overwritten.
 */
package io.ralraro.openapi.tooling.engine.examples.operations

import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.Resolver
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub
import java.io.File

/** Transforms the example files of a spec. */
class ExampleGenerator(private val exampleModule: ExampleModule, private val lenient: Boolean = false) {
    /** Rewrites each example so that its request and response bodies keep only the keys that the spec, with its overlay applied, requires. */
    fun transform(specFile: File, overlayFile: File?, examplesDir: File) {
        // An explicit overlay file wins; otherwise the spec's implicit overlay content is used.
        val overlayContent = overlayFile?.readText() ?: OpenApiSpecification.getImplicitOverlayContent(specFile.path)
        val feature = parseContractFileToFeature(specFile, lenient = lenient, overlayContent = overlayContent)
        exampleModule.getExamplesFromDir(examplesDir).forEach { example ->
            val scenario = feature.identifierMatchingScenario(example.request, example.response)
            // An example that matches no operation is logged and left unchanged on disk.
            if (scenario == null) {
                logger.log("Skipping ${example.file.name}: it matches no operation in ${specFile.name}")
                return@forEach
            }
            val request = example.request.updateBody(mandatoryOnly(scenario.httpRequestPattern.body.resolvedHop(scenario.resolver), example.request.body, scenario.resolver))
            val response = example.response.updateBody(mandatoryOnly(scenario.resolvedResponseBodyPattern(), example.response.body, scenario.resolver))
            // The file is overwritten in place with the rebuilt stub JSON.
            example.file.writeText(ScenarioStub(request, response).toJSON().toStringLiteral())
            logger.log("Transformed ${example.file.name}")
        }
    }

    /**
     * Only JSON objects against object patterns are filtered, recursively through nested objects;
     * arrays and other values are kept whole. A key stays only when it appears verbatim among the
     * pattern's keys, so {id, name} against pattern keys {id, name?} gives {id}.
     */
    private fun mandatoryOnly(pattern: Pattern, value: Value, resolver: Resolver): Value {
        if (pattern !is JSONObjectPattern || value !is JSONObjectValue) return value
        return JSONObjectValue(value.jsonObject.filterKeys { it in pattern.pattern }.mapValues { (key, child) ->
            mandatoryOnly(pattern.pattern.getValue(key).resolvedHop(resolver), child, resolver)
        })
    }
}
