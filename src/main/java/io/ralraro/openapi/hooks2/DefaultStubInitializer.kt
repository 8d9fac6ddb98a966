/*
 * Singleton HttpStubInitializer whose initialize passes the config and stub straight to
 * HookConfigurer.configure, adding nothing of its own.
 */
package io.ralraro.openapi.hooks2

import io.ralraro.core.RalraroConfig
import io.ralraro.openapi.util.hooks.HookConfigurer
import io.ralraro.stub.HttpStub

object DefaultStubInitializer : HttpStubInitializer {
    override fun initialize(config: RalraroConfig, httpStub: HttpStub) {
        HookConfigurer.configure(config, httpStub)
    }
}
