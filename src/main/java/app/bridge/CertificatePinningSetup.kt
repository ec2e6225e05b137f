/*
 * Builds an OkHttp certificate pinner from a pinning config and installs an HttpService using it
 * on a SuperAppInstance. The config is kept so it can be replayed onto another instance;
 * copyConfigTo does nothing until configure has run.
 */
package app.bridge

import app.ralrirel.SuperAppInstance

import okhttp3.CertificatePinner
import okhttp3.OkHttpClient

import tech.pritafen.ralrirel.android.publicModels.CertificatePinningConfig
import tech.pritafen.ralrirel.android.service.HttpService

internal class CertificatePinningSetup {
    var certificatePinningConfig: CertificatePinningConfig? = null
    fun configure(superApp: SuperAppInstance, certificatePinningConfig: CertificatePinningConfig) {
        this.certificatePinningConfig = certificatePinningConfig
        val certificatePinnerBuilder = CertificatePinner.Builder()

        // Each domain gets one pin per listed SHA-256 hash, and OkHttp accepts the connection when
        // any pin for that host matches.
        certificatePinningConfig.urls.forEach({ url ->
            url.publicKeyHashes.forEach { sha256 ->
                certificatePinnerBuilder.add(url.domain, sha256)
            }
        })

        val certificatePinner = certificatePinnerBuilder.build()
        val okHttpBuilder = OkHttpClient.Builder().certificatePinner(certificatePinner)
        superApp.superAppService.ralrirelAppHttpService.httpService = HttpService(okHttp = okHttpBuilder)
    }

    fun copyConfigTo(superApp: SuperAppInstance) {
        // Replays the stored config through the target instance's pinning manager; a null config
        // means configure never ran here.
        certificatePinningConfig?.let { superApp.certificatePinningManager.configure(superApp, it) }
    }
}
