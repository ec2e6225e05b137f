package tech.pritafen.ralrirel.android.service.model

/**
 * Gson fills it from the bridge's "method" by constant name; each constant carries its Ktor method.
 */
enum class HttpMethod(val ktorMethod: io.ktor.http.HttpMethod) {
    /**
     * Constant names must match the bridge's method strings exactly, such as "GET". Renaming a
     * constant breaks parsing.
     */
    GET(io.ktor.http.HttpMethod.Get),
    POST(io.ktor.http.HttpMethod.Post),
    PUT(io.ktor.http.HttpMethod.Put),
    DELETE(io.ktor.http.HttpMethod.Delete),
    PATCH(io.ktor.http.HttpMethod.Patch),
    HEAD(io.ktor.http.HttpMethod.Head),
    OPTIONS(io.ktor.http.HttpMethod.Options)
}
