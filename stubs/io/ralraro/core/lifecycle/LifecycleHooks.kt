// Stand-in for the core library: hooks called at points of the core's work.
package io.ralraro.core.lifecycle

import io.ralraro.core.Feature
import io.ralraro.core.Result
import io.ralraro.mock.ScenarioStub
import java.util.concurrent.CopyOnWriteArrayList

enum class ExamplesUsedFor { Test, Stub, Validation }

fun interface AfterLoadingStaticExamples {
    fun call(examplesUsedFor: ExamplesUsedFor, examples: List<Pair<Feature, List<ScenarioStub>>>): Result
}

class HookRegistry<T> {
    private val hooks = CopyOnWriteArrayList<T>()
    fun register(hook: T) { hooks.add(hook) }
    fun remove(hook: T) { hooks.remove(hook) }
    fun all(): List<T> = hooks.toList()
}

object LifecycleHooks {
    val afterLoadingStaticExamples = HookRegistry<AfterLoadingStaticExamples>()
}
