package io.ralraro.openapi.util.hooks

import io.ralraro.core.RalraroConfig
import io.ralraro.openapi.hooks2.LoggingShellCommandInterceptor
import io.ralraro.proxy.Proxy
import io.ralraro.stub.HttpStub

/** Registers the shell-command hooks named in the configuration's `hooks` section on a stub or a proxy. */
object HookConfigurer {
    fun configure(config: RalraroConfig, httpStub: HttpStub) {
        config.hooks.forEach { (hookName, command) ->
            val interceptor = LoggingShellCommandInterceptor(command)
            httpStub.registerRequestInterceptor(hookName) { interceptor.intercept(it, hookName) }
        }
    }

    fun configure(config: RalraroConfig, proxy: Proxy) {
        config.hooks.forEach { (hookName, command) ->
            val interceptor = LoggingShellCommandInterceptor(command)
            proxy.registerRequestInterceptor(hookName) { interceptor.intercept(it, hookName) }
        }
    }
}
