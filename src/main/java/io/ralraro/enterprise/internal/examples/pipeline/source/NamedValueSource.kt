package io.ralraro.enterprise.internal.examples.pipeline.source

/** A named place that template keys are looked up in. */
class NamedValueSource(val name: String, private val lookup: (String) -> String?) {
    fun lookup(key: String): String? = lookup.invoke(key)
}
