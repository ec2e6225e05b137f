package app.bridge

import io.ktor.client.HttpClientConfig

import okhttp3.OkHttpClient

class HttpClientConfigurer(private val builder: OkHttpClient.Builder) : Function1<HttpClientConfig<*>, Unit> {
    override fun invoke(config: HttpClientConfig<*>) {
        // Routes the client through the OkHttp engine built from this builder.
        config.engine(OkHttpEngineConfig(builder))
    }
}
