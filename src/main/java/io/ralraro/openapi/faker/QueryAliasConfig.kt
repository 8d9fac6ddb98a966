/*
 * Builds one alias map from a YAML resource bundled on the classpath and an optional user YAML
 * file, with user entries replacing bundled ones that share a key. loadMerged reads the resource
 * first, then the file, and joins the two maps. Each loader catches any exception, and also
 * handles a missing resource or file, by logging at debug level and returning an empty config, so
 * a bad source only removes its own aliases.
 */
package io.ralraro.openapi.faker

import io.ralraro.core.log.logger
import io.ralraro.openapi.util.yaml
import java.io.File

data class QueryAliasConfig(
    val aliases: Map<String, String> = emptyMap()
) {
    companion object {
        private const val QUERY_ALIASES_RESOURCE = "/query-aliases.yaml"

        /**
         * Load base aliases from resources and merge with user-provided overrides.
         * Precedence: user-provided config overrides base config for same keys.
         *
         * @param file Optional user configuration file
         * @return Merged QueryAliasConfig
         */
        fun loadMerged(file: File? = null): QueryAliasConfig {
            val baseConfig = loadFromResource()
            // A null file gives an empty override, so the result is the bundled aliases alone.
            val overrideConfig = file?.let { loadFromFile(it) } ?: QueryAliasConfig()

            // Map plus lets right-hand keys win: base {a: x, b: y} with override {b: z} gives {a:
            // x, b: z}.
            val mergedAliases = baseConfig.aliases + overrideConfig.aliases
            return QueryAliasConfig(mergedAliases)
        }

        private fun loadFromFile(file: File): QueryAliasConfig {
            return try {
                // A missing path or a directory yields an empty config instead of an error.
                if (file.exists() && file.isFile) {
                    val content = file.readText()
                    val aliases = yaml.load<Map<String, String>>(content)
                    val config = QueryAliasConfig(aliases)
                    logger.debug("Loaded ${config.aliases.size} aliases from file: ${file.canonicalPath}")
                    config
                } else {
                    logger.debug("User config file not found: ${file.canonicalPath}")
                    QueryAliasConfig()
                }
            } catch (e: Exception) {
                logger.debug("Failed to load aliases from file ${file.canonicalPath}: ${e.message}")
                QueryAliasConfig()
            }
        }

        private fun loadFromResource(): QueryAliasConfig {
            return try {
                // The leading slash resolves the name from the classpath root, not relative to
                // this class's package.
                val inputStream = this::class.java.getResourceAsStream(QUERY_ALIASES_RESOURCE)
                if (inputStream != null) {
                    // use closes the stream once parsing finishes or throws.
                    val aliases = inputStream.use { yaml.load<Map<String, String>>(it) }
                    val config = QueryAliasConfig(aliases)
                    logger.debug("Loaded ${config.aliases.size} aliases from resource: $QUERY_ALIASES_RESOURCE")
                    config
                } else {
                    logger.debug("Resource not found: $QUERY_ALIASES_RESOURCE, using empty config")
                    QueryAliasConfig()
                }
            } catch (e: Exception) {
                logger.debug("Failed to load aliases from resource $QUERY_ALIASES_RESOURCE: ${e.message}")
                QueryAliasConfig()
            }
        }
    }
}
