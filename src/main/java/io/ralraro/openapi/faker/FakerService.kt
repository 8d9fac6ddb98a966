/*
 * Supplies generated strings for schema paths by indexing every String-returning accessor
 * reachable from a datafaker Faker. Unless disabled by flag, construction starts a background
 * coroutine that walks Faker's providers by reflection, wraps each leaf in a lazy source, adds a
 * current-date entry and completes a deferred index. Both lookup methods block until that index
 * exists, then match the path head with the rest of the path as context. getFor tries each matched
 * source in order, then a lorem word, and returns the first value the scalar pattern accepts.
 */
package io.ralraro.openapi.faker

import io.ralraro.core.Resolver
import io.ralraro.core.StringProvider
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.utilities.Flags
import io.ralraro.core.value.StringValue
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.reflect.KCallable
import kotlin.reflect.KClass
import kotlin.reflect.full.isSubclassOf
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.datafaker.Faker
import net.datafaker.providers.base.AbstractProvider

class FakerService : StringProvider {
    /**
     * Completed once by the background build and awaited by every lookup, so lookups made before
     * the build finishes wait instead of failing.
     */
    private val pendingStore = CompletableDeferred<MatchIndex<StringSource>>()

    // Fallback tried after all contextual sources
    private val loremSource: StringSource = LazyStringSource(::loremWord)
    private val aliasConfig: QueryAliasConfig
    private val queryPreprocessor: QueryPreprocessor
    private val fakerEnabled: Boolean

    init {
        // Null when the flag is unset; the null is still passed to loadMerged.
        val aliasesFile =
            Flags.getStringValue(QUERY_ALIASES_FILE_FLAG)
                ?.let(::File)
        aliasConfig = QueryAliasConfig.loadMerged(aliasesFile)
        queryPreprocessor = QueryPreprocessor(aliasConfig.aliases)
        // Defaults to true when the flag is absent.
        fakerEnabled = Flags.getBooleanValue(FakerEnvironment.ENABLE_ENV_VAR, true)

        if (!fakerEnabled) {
            logger.debug("FakerService is disabled. Set ${FakerEnvironment.ENABLE_ENV_VAR} to true to enable it")
        } else {
            logger.debug("Initializing FakerService...")
            startBuild()
        }
    }

    private suspend fun awaitStore(): MatchIndex<StringSource> = pendingStore.await()

    private fun startBuild() {
        // Runs the reflective walk on the default dispatcher so the constructor returns at once.
        CoroutineScope(Dispatchers.Default).launch {
            pendingStore.complete(buildStore())
        }
    }

    private fun buildStore(): MatchIndex<StringSource> {
        logger.debug("Building FakerService...")
        val dates = dateEntries()
        // The walk starts from a fresh Faker with empty context. A String leaf found under the
        // nested provider returned by name() is recorded with path ["name"].
        val entries = collectEntries(Faker())
        logger.debug("Building contextualStore with ${entries.size} entries")
        return IndexBuilder(queryPreprocessor, populateStore(entries, dates))
    }

    private fun collectEntries(
        target: Any,
        context: List<String> = emptyList(),
    ): List<LeafEntry> =
        target::class.members
            .filter { isFakerAccessor(it) }
            .flatMap { collectFromCallable(target, it, context) }

    // Receiver-only members that return a String or a nested faker provider
    private fun isFakerAccessor(callable: KCallable<*>): Boolean =
        callable.parameters.size == 1 &&
            callable.name != "toString" &&
            (
                callable.returnType.classifier == String::class ||
                    (callable.returnType.classifier as? KClass<*>)?.isSubclassOf(AbstractProvider::class) == true
            )

    private fun collectFromCallable(
        target: Any,
        callable: KCallable<*>,
        context: List<String>,
    ): List<LeafEntry> =
        try {
            // Calls the accessor once to test for null. A null result adds nothing, and String
            // leaves are called again later by their source.
            val result = callable.call(target) ?: return emptyList()
            if (callable.returnType.classifier == String::class) {
                listOf(toLeafEntry(target, callable, context))
            } else {
                // Recurses into the nested provider with its accessor name appended to the
                // context.
                collectEntries(result, context + callable.name)
            }
        } catch (e: Exception) {
            // A failing accessor is logged under its dotted path and skipped, so the rest of the
            // walk continues.
            val path = (context + callable.name).joinToString(".")
            logger.debug("Cannot access $path: ${e.message}")
            emptyList()
        }

    private fun toLeafEntry(
        target: Any,
        callable: KCallable<*>,
        path: List<String>,
    ): LeafEntry =
        LeafEntry(path, callable.name, LazyStringSource { generateValue(callable, target, path) })

    @JvmName("lookupValues")
    fun lookupValues(path: List<String>): List<StringSource>? {
        if (!fakerEnabled) {
            return null
        }

        // An empty path returns null without waiting for the index.
        val head = path.firstOrNull() ?: return null

        // Blocks the calling thread until the background build completes.
        return runBlocking {
            awaitStore().match(head, path.drop(1))
        }
    }

    override fun getFor(
        pattern: ScalarType,
        resolver: Resolver,
        path: List<String>,
    ): String? {
        if (!fakerEnabled) {
            return null
        }

        val head = path.firstOrNull() ?: return null
        val sources =
            (runBlocking { awaitStore().match(head, path.drop(1)) } ?: emptyList()) + loremSource
        // Candidates are resolved in order, and the first value the pattern accepts wins. The
        // result is null only when the lorem word is rejected as well.
        return sources.firstNotNullOfOrNull { source ->
            val value = source.resolve()
            value.takeIf { pattern.matches(StringValue(value), resolver).isSuccess() }
        }
    }

    private fun dateEntries(): List<LeafEntry> {
        val formatter = DateTimeFormatter.ofPattern("EEE, MMM dd yyyy")
        // The empty path gives the date entry no provider context.
        return listOf(LeafEntry(emptyList(), "date", LazyStringSource { formatNow(formatter) }))
    }

    private fun loremWord(): String = Faker().lorem().word()

    private fun populateStore(
        entries: List<LeafEntry>,
        dates: List<LeafEntry>,
    ): (IndexBuilder<StringSource>.() -> Unit) =
        {
            (entries + dates).forEach { (path, name, executor) -> addKeys(name, path, executor) }
        }

    private fun generateValue(
        callable: KCallable<*>,
        target: Any,
        context: List<String>,
    ): String =
        try {
            val result = callable.call(target)
            // Non-String results are converted with toString, so a null result yields "null".
            if (result is String) result else result.toString()
        } catch (e: Exception) {
            logger.debug("Error generating data for ${callable.name}, Context: $context, Error:${e.message}")
            ""
        }

    private fun formatNow(formatter: DateTimeFormatter): String =
        Instant.now().atZone(ZoneId.systemDefault()).format(formatter)

    companion object {
        private const val QUERY_ALIASES_FILE_FLAG = "RALRARO_FAKER_ALIASES"
    }
}
