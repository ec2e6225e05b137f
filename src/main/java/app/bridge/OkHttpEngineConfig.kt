/*
 * Makes ktor's OkHttp engine use a client built from this builder, so settings such as pinning
 * apply.
 */
package app.bridge

import io.ktor.client.engine.okhttp.OkHttpConfig

import okhttp3.OkHttpClient

class OkHttpEngineConfig(private val builder: OkHttpClient.Builder) : Function1<OkHttpConfig, Unit> {
    override fun invoke(config: OkHttpConfig) {
        config.preconfigured = builder.build()
    }
}
