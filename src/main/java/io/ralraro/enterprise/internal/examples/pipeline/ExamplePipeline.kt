/*
 * Walks an example value of any type V depth first and replaces string leaves that hold a {{KEY}}
 * template with values looked up in an ordered list of named sources. ExamplePipeline reads each
 * value's shape through ExampleHandler, rebuilds it through ExampleResolver, leaves template
 * matching to DefaultExampleResolver and records each resolved key in a shared ExampleTracker.
 * execute gathers failures during the walk, folds them into one Result and returns the rebuilt
 * value with the tracker's entries for the input's file path. The tracker keeps entries across
 * calls, so that list also holds entries from earlier runs on the same path.
 */
package io.ralraro.enterprise.internal.examples.pipeline

import io.ralraro.core.Result
import io.ralraro.enterprise.internal.examples.core.ExamplePipelineInput
import io.ralraro.enterprise.internal.examples.pipeline.resolver.DefaultExampleResolver
import io.ralraro.enterprise.internal.examples.pipeline.source.NamedValueSource
import io.ralraro.enterprise.internal.template.value.ExampleHandler
import io.ralraro.enterprise.internal.template.value.ExampleResolver
import io.ralraro.enterprise.internal.template.value.KeyedNode
import io.ralraro.enterprise.internal.template.value.TemplateParseResult
import io.ralraro.enterprise.internal.template.value.ValueKind

/** The sources that template keys are looked up in, in order. */
class ExampleSourceSet(val sources: List<NamedValueSource>) {
    /**
     * Sources are tried in list order and the first non-null value wins; the pair is (source name,
     * value), and null means no source holds the key.
     */
    fun find(key: String): Pair<String, String>? = sources.firstNotNullOfOrNull { source -> source.lookup(key)?.let { source.name to it } }
}

/** Where one template value came from: the file, the path in the example, the key and the source. */
data class TraceEntry(val filePath: String, val path: String, val key: String, val source: String?)

/** Records every template value that the pipeline resolves. */
class ExampleTracker {
    private val entries = mutableListOf<TraceEntry>()
    /**
     * record and index share one lock, so pipelines running at the same time can share a tracker.
     */
    @Synchronized fun record(entry: TraceEntry) { entries.add(entry) }
    @Synchronized fun index(filePath: String): List<TraceEntry> = entries.filter { it.filePath == filePath }
}

class ExampleOutput<V>(private val value: V) {
    fun value(): V = value
}

class ExamplePipelineResult<V>(private val output: ExampleOutput<V>, private val result: Result, private val traceIndex: List<TraceEntry>) {
    fun output(): ExampleOutput<V> = output
    fun result(): Result = result
    fun traceIndex(): List<TraceEntry> = traceIndex
}

/** Replaces the template strings in an example ({{KEY}}) with the values that the sources hold for their keys. */
class ExamplePipeline<V>(
    private val handler: ExampleHandler<V>,
    private val resolver: ExampleResolver<V>,
    private val exampleResolver: DefaultExampleResolver,
    private val sources: ExampleSourceSet,
    private val tracker: ExampleTracker
) {
    fun execute(input: ExamplePipelineInput<V>): ExamplePipelineResult<V> {
        val failures = mutableListOf<Result.Failure>()
        // The root path is empty, so children get paths such as "/items/0/name".
        val output = resolve(input.value, "", input.filePath, failures)
        val result = if (failures.isEmpty()) Result.Success() else Result.Failure.fromFailures(failures)
        return ExamplePipelineResult(ExampleOutput(output), result, tracker.index(input.filePath))
    }

    /**
     * Objects and arrays are rebuilt with each child resolved under the path extended by its key
     * or index; numbers, booleans, nulls and other kinds come back unchanged.
     */
    private fun resolve(value: V, path: String, filePath: String, failures: MutableList<Result.Failure>): V = when (handler.typeOf(value)) {
        ValueKind.OBJECT -> resolver.fromEntries(handler.entries(value).map { KeyedNode(resolve(it.value, "$path/${it.key}", filePath, failures), it.key) }.toList())
        ValueKind.ARRAY -> resolver.fromElements(handler.elements(value).map { resolve(it.value, "$path/${it.index}", filePath, failures) }.toList())
        // A string with no template, or one whose text the handler gives as null, falls through to
        // the final ?: value and is returned as it was.
        ValueKind.STRING -> handler.stringValueOf(value)?.let { text ->
            exampleResolver.resolve(text, sources)?.let { (key, source, raw) ->
                tracker.record(TraceEntry(filePath, path, key, source))
                when {
                    // An unknown key is still traced, with a null source; the original string is
                    // kept and a failure carrying the path as breadcrumb is added.
                    raw == null -> value.also { failures.add(Result.Failure("No value was found for $key", breadCrumb = path)) }
                    // A value that is only a template may become a typed value: with COUNT = "5",
                    // "{{COUNT}}" gives whatever parseTemplate makes of "5", and a string if
                    // parsing fails. Mixed text such as "id-{{ID}}" with ID = 7 gives the string
                    // "id-7", and any other unknown template in it stays as written.
                    exampleResolver.isWhole(text) -> when (val parsed = resolver.parseTemplate(raw)) {
                        is TemplateParseResult.Parsed -> parsed.value
                        is TemplateParseResult.Failed -> resolver.fromString(raw)
                    }
                    else -> resolver.fromString(exampleResolver.substitute(text, sources))
                }
            }
        } ?: value
        else -> value
    }
}
