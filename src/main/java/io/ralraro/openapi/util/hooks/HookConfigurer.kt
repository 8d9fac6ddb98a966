/*
 * Turns each entry of the configuration's hooks map into a LoggingShellCommandInterceptor and
 * registers it, under the hook's name, as a request interceptor. Both public overloads pass their
 * target's own registration method to one shared loop.
 */
package io.ralraro.openapi.util.hooks

import io.ralraro.core.RalraroConfig
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.openapi.hooks2.LoggingShellCommandInterceptor
import io.ralraro.proxy.Proxy
import io.ralraro.stub.HttpStub
import io.ralraro.stub.InterceptorResult

/** Registers the shell-command hooks named in the configuration's `hooks` section on a stub or a proxy. */
object HookConfigurer {
    fun configure(config: RalraroConfig, httpStub: HttpStub) = register(config, httpStub::registerRequestInterceptor)

    fun configure(config: RalraroConfig, proxy: Proxy) = register(config, proxy::registerRequestInterceptor)

    private fun register(config: RalraroConfig, registrar: (String, (JSONObjectValue) -> InterceptorResult<JSONObjectValue>) -> Unit) {
        config.hooks.forEach { (hookName, command) ->
            val interceptor = LoggingShellCommandInterceptor(command)
            // The interceptor is built once per hook, outside the lambda, so every intercepted
            // request reuses it and is given the hook name.
            registrar(hookName) { interceptor.intercept(it, hookName) }
        }
    }
}
