/*
 * Builds a map from key paths to example values by walking request and response patterns side by
 * side with example messages. buildDictionary takes example files from a directory, or from those
 * found for the spec file, and generates in-memory examples only when that yields an empty list.
 * For each example, the request (path, headers, query, body) and then the response (headers, body)
 * are passed to addValue. addValue dispatches on pattern shape to the object, list, any and
 * optional-body walkers, which recurse until scalar values reach addResolved and are recorded.
 * Each step returns the DictionaryBuilder that the next step continues from, and every build
 * starts from the seed dictionary.
 */
package io.ralraro.openapi.dictionary

import io.ralraro.conversions.ExampleFromFile
import io.ralraro.conversions.OptionalBodyPattern
import io.ralraro.core.BreadCrumb
import io.ralraro.core.DefaultKeyCheckImpl
import io.ralraro.core.FailureReason
import io.ralraro.core.Feature
import io.ralraro.core.HttpPathPattern
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.HttpResponse
import io.ralraro.core.HttpResponsePattern
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.URLPathSegmentPattern
import io.ralraro.core.actualMatch
import io.ralraro.core.noPatternKeyCheck
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.isPatternToken
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.pattern.withoutPatternDelimiters
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.tools.examples.generation.inmemory.ExampleGenerator
import io.ralraro.openapi.tools.examples.generation.inmemory.GeneratedExample

import java.io.File

/**
 * dictionary seeds every build. exampleModule loads example files, matches them to scenarios and
 * drives in-memory generation.
 */
class ExampleDictionaryBuilder(
    private val dictionary: Map<String, Value>,
    private val exampleModule: ExampleModule
) {
    /**
     * The spec file is used only when examplesDir is null.
     */
    fun buildDictionary(feature: Feature, examplesDir: File?, specFile: File): Map<String, Value> {
        return (examplesDir?.let { exampleModule.getExamplesFromDir(it, ignoreFailure = false) }
            ?: exampleModule.getExamplesFor(specFile, ignoreFailure = false)).let { examples ->
            when {
                // An empty example list falls through to generation.
                examples.isNotEmpty() -> buildDictionaryFromExamples(feature, examples)
                else -> {
                    logger.log("No external examples found. Generating in-memory examples for dictionary generation.")
                    ExampleGenerator(exampleModule).generate(feature).let(::buildFromGeneratedExamples)
                }
            }
        }
    }

    /**
     * Each scenario only sees the examples that exampleModule.getExistingExampleFiles pairs with
     * it. The builder is reassigned so later scenarios add to earlier results.
     */
    fun buildDictionaryFromExamples(feature: Feature, examples: List<ExampleFromFile>): Map<String, Value> {
        var builder = DictionaryBuilder.fromMap(dictionary)

        feature.scenarios.forEach { scenario ->
            builder = addExampleFiles(getExistingExamples(examples, feature, scenario), scenario, builder)
        }

        return builder.getValueMap()
    }

    /**
     * When addStub throws, the result is never assigned, so the loop continues with the builder
     * held before that example.
     */
    fun buildFromGeneratedExamples(examples: List<GeneratedExample>): Map<String, Value> {
        var builder = DictionaryBuilder.fromMap(dictionary)
        examples.forEach { generatedExample -> builder = runCatching {
            addStub(generatedExample.scenario, builder, generatedExample.stub)
        }.getOrElse { error ->
            logger.log("Skipping generated example for ${generatedExample.scenario.testDescription()} due to an error: ${error.message}")
            builder
        }}
        return builder.getValueMap()
    }

    /**
     * Uses the scenario resolver unchanged, unlike addExampleFiles, which relaxes unexpected-key
     * checks for file examples.
     */
    fun addStub(scenario: Scenario, predDictionaryBuilder: DictionaryBuilder, stub: ScenarioStub): DictionaryBuilder {
        return predDictionaryBuilder.let { builder ->
            addRequest(scenario.httpRequestPattern, stub.requestElsePartialRequest(), scenario.resolver, builder)
        }.let { builder -> addResponse(scenario.httpResponsePattern, stub.response(), scenario.resolver, builder) }
    }

    private fun getExistingExamples(examples: List<ExampleFromFile>, feature: Feature, scenario: Scenario): List<ExampleFromFile> {
        return exampleModule.getExistingExampleFiles(feature, scenario, examples).map { it.first }
    }

    /**
     * Each example is folded into the running builder. A failing example is logged and the builder
     * from before it is returned, so the remaining examples are still processed.
     */
    private fun addExampleFiles(examples: List<ExampleFromFile>, scenario: Scenario, builder: DictionaryBuilder): DictionaryBuilder {
        val resolver = scenario.resolver.withIgnoredUnexpectedKeys()

        return examples.fold(builder) { dictionaryBuilder, example ->
            runCatching {
                dictionaryBuilder
                    .let { addRequest(scenario.httpRequestPattern, example.request, resolver, it) }
                    .let { addResponse(scenario.httpResponsePattern, example.response, resolver, it) }
            }.getOrElse { ex ->
                when (ex) {
                    is DictionaryMismatchException -> {
                        // Conflicts get an indented explanation followed by a boundary line. Any
                        // other error gets a single line with its message.
                        logger.log("Skipping example file ${example.file.path} due to an error:")
                        logger.withIndentation(2) {
                            logConflict(ex)
                        }
                        logger.boundary()
                    }
                    else -> logger.log("Skipping example file ${example.file.path} due to an error: ${ex.message}")
                }

                dictionaryBuilder
            }
        }
    }

    /**
     * Steps run in a fixed order: path, headers, query, body. Query values are first turned into
     * unformatted strings so that they pass through the same string parsing as headers. The body
     * pattern is resolved one hop so that a referenced body is dispatched by its target's shape.
     */
    private fun addRequest(requestPattern: HttpRequestPattern, request: HttpRequest, resolver: Resolver, builder: DictionaryBuilder): DictionaryBuilder {
        return (requestPattern.httpPathPattern?.let { addPath(it, request.path, resolver, builder) } ?: builder)
            .let { addStringParams(requestPattern.headersPattern.pattern, request.headers, resolver, it, BreadCrumb.PARAM_HEADER.value) }
            .let {
                addStringParams(
                    requestPattern.httpQueryParamPattern.queryPatterns,
                    request.queryParams.asValueMap().mapValues { entry -> entry.value.toUnformattedString() },
                    resolver,
                    it,
                    BreadCrumb.PARAM_QUERY.value
                )
            }
            .let { addValue(requestPattern.body.resolvedHop(resolver), request.body, resolver, it) }
    }

    /**
     * A null path leaves the builder unchanged. The extracted map pairs each segment pattern with
     * its value, and each pair is stored under the path breadcrumb plus the segment's key.
     */
    private fun addPath(pathPattern: HttpPathPattern, path: String?, resolver: Resolver, builder: DictionaryBuilder): DictionaryBuilder {
        return path?.let {
            pathPattern.extractPatternToMap(it, resolver).toList().fold(builder) { dictionaryBuilder, (key, value) ->
                addValue(key, value, resolver, dictionaryBuilder, key = BreadCrumb.PARAM_PATH.with(key.key).value)
            }
        } ?: builder
    }

    /**
     * Only response headers and the body are recorded.
     */
    private fun addResponse(responsePattern: HttpResponsePattern, response: HttpResponse, resolver: Resolver, builder: DictionaryBuilder): DictionaryBuilder {
        return builder
            .let {
                addStringParams(
                    responsePattern.headersPattern.pattern,
                    response.headers,
                    resolver,
                    it,
                    key = (BreadCrumb.RESPONSE + BreadCrumb.HEADER).value
                )
            }
            .let { addValue(responsePattern.body.resolvedHop(resolver), response.body, resolver, it) }
    }

    /**
     * Optionality markers are removed from pattern names so that they line up with the names of
     * actual parameters. A pattern with no value present is skipped. Each value is stored under
     * "<key>.<name>".
     */
    private fun addParams(patterns: Map<String, Pattern>, values: Map<String, Value>, resolver: Resolver, builder: DictionaryBuilder, key: String): DictionaryBuilder {
        return patterns.mapKeys {
            withoutOptionality(it.key)
        }.toList().fold(builder) { dictionaryBuilder, (paramName, value) ->
            values[paramName]?.let {
                addValue(value, it, resolver, dictionaryBuilder, key = "${key}.${paramName}")
            } ?: dictionaryBuilder
        }
    }

    private fun addStringParams(patterns: Map<String, Pattern>, paramAsString: Map<String, String>, resolver: Resolver, builder: DictionaryBuilder, key: String): DictionaryBuilder {
        val values = parseStringValues(patterns, paramAsString, resolver)
        return addParams(patterns, values, resolver, builder, key)
    }

    /**
     * Only parameters that have a pattern are kept. Each value is parsed with its pattern, and a
     * parse that throws keeps the raw text. For example, query limit="10" with a number pattern
     * yields the parsed value, while "abc" becomes StringValue("abc").
     */
    private fun parseStringValues(patterns: Map<String, Pattern>, paramAsString: Map<String, String>, resolver: Resolver): Map<String, Value> {
        return patterns.mapKeys {
            withoutOptionality(it.key)
        }.let { lookup ->
            paramAsString.mapNotNull { (k, v) ->
                lookup[k]?.let { pattern ->
                    val value = runCatching { pattern.parse(v, resolver) }.getOrElse { StringValue(v) }
                    k to value
                }
            }.toMap()
        }
    }

    /**
     * Without an explicit key, the pattern's type alias with its delimiters removed is used, or
     * "*" when the pattern has no alias.
     */
    private fun addValue(pattern: Pattern, value: Value, resolver: Resolver, builder: DictionaryBuilder, key: String? = null): DictionaryBuilder {
        val keyPath = key ?: withoutPatternDelimiters(pattern.typeAlias ?: "*")

        return addByShape(pattern, value, resolver, builder, keyPath)
    }

    /**
     * Only scalar values are recorded, judged after one resolution hop. Pattern tokens, values for
     * which ValueStrategy returns null, and values that fail a match under the stricter resolver
     * are all dropped. The entry is added with the unresolved pattern.
     */
    private fun addResolved(pattern: Pattern, value: Value, resolver: Resolver, keyPath: String, builder: DictionaryBuilder): DictionaryBuilder {
        val resolvedPattern = pattern.resolvedHop(resolver)
        if (resolvedPattern.isScalar().not() || value.isPatternToken()) return builder

        val exampleValue = ValueStrategy.resolveWithStrategies(pattern, value, resolver) ?: return builder

        val isValid = resolvedPattern.matches(exampleValue, resolver.withActualMatch()) !is Result.Failure

        if (isValid.not()) return builder

        return builder.addEntry(pattern, exampleValue, resolver, keyPath)
    }

    /**
     * OptionalBodyPattern does not receive keyPath, so its content is keyed from its own alias
     * again.
     */
    private fun addByShape(pattern: Pattern, value: Value, resolver: Resolver, builder: DictionaryBuilder, keyPath: String = ""): DictionaryBuilder {
        return when (pattern) {
            is JSONObjectPattern -> addObject(pattern, value, resolver, builder, keyPath)
            is ListPattern -> addList(pattern, value, resolver, builder, keyPath)
            is AnyPattern -> addAny(pattern, value, resolver, builder, keyPath)
            is OptionalBodyPattern -> addOptionalBody(pattern, value, resolver, builder)
            else -> addResolved(pattern, value, resolver, keyPath, builder)
        }
    }

    /**
     * Non-object values add nothing. A field is looked up first by its plain name and then by its
     * optional form "key?", and fields absent from the schema are skipped.
     */
    private fun addObject(pattern: JSONObjectPattern, value: Value, resolver: Resolver, builder: DictionaryBuilder, keyPath: String = ""): DictionaryBuilder {
        if (value !is JSONObjectValue) return builder

        return value.jsonObject.toList().fold(builder) { predAcc, (key, fieldValue) ->
            val fieldPattern = pattern.pattern[key] ?: pattern.pattern["$key?"] ?: return@fold predAcc
            // Inline fields extend the path: "" plus id gives "id", and "Pet" plus id gives
            // "Pet.id".
            val childKeyPath = if (keyPath.isEmpty()) key else "$keyPath.$key"

            // Reference fields restart the path. A scalar reference is keyed by its alias,
            // preferring the resolved one. A non-scalar reference passes null, so addValue falls
            // back to the resolved pattern's alias or "*".
            if (isDeferred(fieldPattern, resolver)) {
                val resolvedPattern = fieldPattern.resolvedHop(resolver)
                val alias = when (resolvedPattern.isScalar()) {
                    true -> (resolvedPattern.typeAlias ?: fieldPattern.typeAlias)?.let { withoutPatternDelimiters(it) }
                    false -> null
                }
                addValue(fieldPattern.resolvedHop(resolver), fieldValue, resolver, predAcc, key = alias)
            } else addByShape(fieldPattern, fieldValue, resolver, predAcc, keyPath = childKeyPath)
        }
    }

    /**
     * Non-array values add nothing.
     */
    private fun addList(pattern: ListPattern, value: Value, resolver: Resolver, builder: DictionaryBuilder, keyPath: String = ""): DictionaryBuilder {
        if (value !is JSONArrayValue) return builder

        // When the item pattern is a reference, each item is added separately under the item's
        // alias instead of under keyPath.
        if (isDeferred(pattern.pattern, resolver)) {
            val resolvedPattern = pattern.pattern.resolvedHop(resolver)
            val fieldName = when (resolvedPattern.isScalar()) {
                true -> ((resolvedPattern.typeAlias ?: pattern.pattern.typeAlias))?.let { withoutPatternDelimiters(it) }
                false -> null
            }
            return value.list.fold(builder) { predAcc, item ->
                addValue(pattern.pattern.resolvedHop(resolver), item, resolver, predAcc, key = fieldName)
            }
        }

        // Each item is collected in its own builder, then all items are merged into one entry for the list
        return value.list.fold(DictionaryBuilder()) { listAcc, item ->
            addByShape(pattern.pattern, item, resolver, DictionaryBuilder(wrapInArray = false), keyPath = keyPath).getValue(keyPath)
                ?.let { listAcc.addEntry(pattern.pattern, it, resolver, keyPath) } ?: listAcc
        }.let { listDictionary ->
            listDictionary.getValue(keyPath)?.let {
                // The merged value is recorded against the list pattern itself. When no item
                // produced a value, the original builder is returned.
                builder.addEntry(pattern, it, resolver, keyPath)
            }
        } ?: builder
    }

    /**
     * For a nullable scalar, only the first non-null variant is used, and it keeps the current
     * keyPath.
     */
    private fun addAny(pattern: AnyPattern, value: Value, resolver: Resolver, builder: DictionaryBuilder, keyPath: String = ""): DictionaryBuilder {
        if (pattern.isNullableScalarPattern()) {
            return pattern.getUpdatedPattern(resolver).firstOrNull { it !is NullPattern }?.let { variant ->
                addResolved(variant, value, resolver, keyPath, builder)
            } ?: builder
        }

        // A single variant is always used. With several, only those that match the value, or that
        // fail while their discriminator matched, are kept.
        val variants = pattern.getUpdatedPattern(resolver).let { updated ->
            when {
                updated.size == 1 -> updated
                else -> updated.filter { it.matches(value, resolver).let { matchResult ->
                    matchResult.isSuccess() || (matchResult as? Result.Failure)?.failureReason == FailureReason.FailedButDiscriminatorMatched
                } }
            }
        }

        // A variant with a type alias is keyed by its own alias because key becomes null. An
        // unaliased variant stays under keyPath. Every kept variant adds its own entries.
        return variants.fold(builder) { predAcc, variant ->
            addValue(variant, value, resolver, predAcc, key = keyPath.takeIf { variant.typeAlias == null })
        }
    }

    /**
     * Takes the first option that is not NoBodyPattern. When every option is NoBodyPattern, the
     * builder is returned unchanged.
     */
    private fun addOptionalBody(pattern: OptionalBodyPattern, value: Value, resolver: Resolver, builder: DictionaryBuilder): DictionaryBuilder {
        return pattern.pattern.pattern.firstOrNull { it !is NoBodyPattern }
            ?.let { addValue(it.resolvedHop(resolver), value, resolver, builder) }
            ?: builder
    }

    /**
     * True for a DeferredPattern, and for lists nested to any depth that end in one, such as a
     * list of lists of a reference.
     */
    private fun isDeferred(pattern: Pattern, resolver: Resolver): Boolean {
        return when (pattern) {
            is DeferredPattern -> true
            is ListPattern -> isDeferred(pattern.pattern, resolver)
            else -> false
        }
    }

    /**
     * URLPathSegmentPattern counts as scalar so that path parameters reach addResolved.
     */
    private fun Pattern.isScalar(): Boolean {
        return this is ScalarType || this is URLPathSegmentPattern
    }

    /**
     * Applied to file examples in addExampleFiles, so that fields not in the schema are ignored.
     */
    private fun Resolver.withIgnoredUnexpectedKeys(): Resolver =
        copy(defaultKeyCheck = DefaultKeyCheckImpl(noPatternKeyCheck, IgnoreUnexpectedKeys))

    /**
     * Used only for the validity check in addResolved, with the default key check and actualMatch.
     */
    private fun Resolver.withActualMatch(): Resolver =
        copy(defaultKeyCheck = io.ralraro.core.defaultKeyCheck, matchPattern = actualMatch)

    /**
     * Builds the message from the exception's fieldName, valueWord and valuesText.
     */
    private fun logConflict(e: DictionaryMismatchException) {
        val message = "Found a conflict in the dictionary at '${e.fieldName}', " +
                "so could not add the ${e.valueWord} ${e.valuesText}. Conflicts usually occur when multiple " +
                "objects are declared inline in the specification, and both have a property with the same name, " +
                "but different schemas, e.g. in one case the property has an object, in another it has a string. " +
                "You can resolve this by extracting the object containing the property out into a schema in the specification."

        logger.log(message)
    }
}
