/*
 * Ktor client configuration block that hands OkHttp engine setup to OkHttpEngineConfig with the
 * same builder.
 */
package app.bridge

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttpConfig

import okhttp3.OkHttpClient

class HttpClientConfigurer(private val builder: OkHttpClient.Builder) : Function1<HttpClientConfig<OkHttpConfig>, Unit> {
    override fun invoke(config: HttpClientConfig<OkHttpConfig>) {
        config.engine(OkHttpEngineConfig(builder))
    }
}
