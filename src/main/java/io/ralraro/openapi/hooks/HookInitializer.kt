/*
 * Lets one class act as both proxy and stub initializer, passing the config and its target
 * straight to the matching HookConfigurer.configure overload.
 */
package io.ralraro.openapi.hooks

import io.ralraro.core.RalraroConfig
import io.ralraro.openapi.util.hooks.HookConfigurer
import io.ralraro.proxy.Proxy
import io.ralraro.proxy.ProxyInitializer
import io.ralraro.stub.HttpStub
import io.ralraro.stub.StubInitializer

class HookInitializer : ProxyInitializer, StubInitializer {
    override fun initialize(ralraroConfig: RalraroConfig, httpStub: HttpStub) {
        HookConfigurer.configure(ralraroConfig, httpStub)
    }

    /**
     * Overload resolution on the Proxy type picks the proxy variant of configure.
     */
    override fun initialize(ralraroConfig: RalraroConfig, proxy: Proxy) {
        HookConfigurer.configure(ralraroConfig, proxy)
    }
}
