/*
 * Singleton ProxyInitializer whose initialize passes the config and proxy straight to
 * HookConfigurer.configure, adding nothing of its own.
 */
package io.ralraro.openapi.hooks2

import io.ralraro.core.RalraroConfig
import io.ralraro.openapi.util.hooks.HookConfigurer
import io.ralraro.proxy.Proxy

object DefaultProxyInitializer : ProxyInitializer {
    override fun initialize(config: RalraroConfig, proxy: Proxy) {
        HookConfigurer.configure(config, proxy)
    }
}
