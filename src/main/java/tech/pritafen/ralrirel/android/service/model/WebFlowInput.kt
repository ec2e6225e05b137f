/*
 * Groups a start URL, a stop pattern and a list of allowed domains with three optional settings
 * that default to null.
 */
package tech.pritafen.ralrirel.android.service.model

data class WebFlowInput(
    val startUrl: String,
    val stopPattern: String,
    val allowedDomains: List<String>,
    val maxNavigationLimit: Int? = null,
    val onLoadJsScript: String? = null,
    val keepLoadingScreenUntilDomainChange: Boolean? = null,
)
