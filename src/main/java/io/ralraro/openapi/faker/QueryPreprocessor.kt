/*
 * Expands a query into candidate entries, each pairing a lowercased word with context words. The
 * optional alias of the whole query comes first, then the whole query, then each split word mapped
 * through the aliases. Later duplicates of a word are dropped.
 */
package io.ralraro.openapi.faker

data class QueryPreprocessor(private val semanticMappings: Map<String, String> = emptyMap()) {
    fun preprocess(query: String, keys: Collection<String>): List<ProcessedEntry> {
        val lowerQuery = query.lowercase()
        val lowerKeys = keys.map(String::lowercase)
        val words = splitWords(query)

        return buildList {
            (semanticMappings[lowerQuery] ?: semanticMappings[query])?.let { semantic ->
                add(ProcessedEntry(semantic.lowercase(), lowerKeys, isBrokenDown = false))
            }

            add(ProcessedEntry(lowerQuery, lowerKeys, isBrokenDown = true))
            words.forEach { word ->
                val normalizedWord = word.lowercase()
                // For "userId" the split gives "user" and "Id", and "Id" is looked up as "id"
                // unless only "Id" is a key.
                val canonicalWord = semanticMappings[normalizedWord] ?: semanticMappings[word] ?: normalizedWord
                ProcessedEntry(
                    word = canonicalWord,
                    context = words.map(String::lowercase).filterNot { it == normalizedWord } + lowerKeys,
                    isBrokenDown = true
                ).let(::add)
            }
        }.distinctBy { it.word }
    }

    private fun splitWords(input: String): List<String> {
        return WORD_SPLIT_REGEX.split(input).filter { it.isNotBlank() }
    }

    companion object {
        // Splits at camelCase humps, before the last capital of an acronym, and on _ - . or whitespace runs
        private val WORD_SPLIT_REGEX = Regex("(?<=[a-z])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])|[_\\-.\\s]+")
    }
}
