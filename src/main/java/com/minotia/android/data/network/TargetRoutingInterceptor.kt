package com.minotia.android.data.network

import com.minotia.android.data.config.ActiveServer
import com.minotia.android.data.config.ServerTarget
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends each request to the server target selected **now**, not the one that was
 * selected when the client was built.
 *
 * Requests addressed to a sentinel host `<service>.minotia.invalid` are rewritten onto
 * the current target's base URL for that service; all other requests pass through
 * unchanged.
 */
class TargetRoutingInterceptor(
    private val targetNow: () -> ServerTarget = { ActiveServer.current },
    /** Called with the service and base URL of each rewritten request. */
    private val onRouted: (service: String, baseUrl: String) -> Unit = ClientHostRegistry::record,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val host = original.url.host

        // Any host that is not a known service's sentinel proceeds unchanged.
        val service = serviceForSentinelHost(host) ?: return chain.proceed(original)

        // A sentinel request must reach its service; a missing address is an error, not a fallback.
        val target = targetNow()
        val baseUrl = addressFor(target, service)
            ?: throw UnroutableServiceException("$service has no address on ${target.label}")

        // A base URL that cannot be parsed, such as one without a scheme, yields null here.
        val destination = baseUrl.toHttpUrlOrNull()
            ?: throw UnroutableServiceException(
                "$service on ${target.label} is not a usable URL: $baseUrl",
            )

        // Runs only once both checks pass, and before the call, so routing is recorded even if the
        // call then fails.
        onRouted(service, baseUrl)
        return chain.proceed(original.newBuilder().url(rewrite(original.url, destination)).build())
    }

    /**
     * Takes scheme, host, port and base path from [base], and appends the original's
     * path, query and fragment.
     */
    private fun rewrite(original: HttpUrl, base: HttpUrl): HttpUrl {
        val path = original.encodedPath.removePrefix("/")
        return base.newBuilder()
            .apply { if (path.isNotEmpty()) addEncodedPathSegments(path) }
            .encodedQuery(original.encodedQuery)
            .fragment(original.fragment)
            .build()
    }

    companion object {
        /** The `.invalid` TLD (RFC 6761) never resolves. */
        const val SENTINEL_SUFFIX = "minotia.invalid"

        /** The sentinel base URL a service is identified by. */
        fun sentinelBaseUrl(service: String): String = "http://$service.$SENTINEL_SUFFIX/"

        /** The service a sentinel host names, or `null` when it names no known service. */
        fun serviceForSentinelHost(host: String): String? {
            val service = host.removeSuffix(".$SENTINEL_SUFFIX")
            // The `it != host` check rejects hosts without the suffix.
            // "floor-control.minotia.invalid" gives "floor-control", while "minotia.invalid" alone
            // gives null.
            return service.takeIf { it != host && it in ApiClientFactory.SERVICES }
        }

        /** `null` when the target has no address for this service. */
        fun addressFor(target: ServerTarget, service: String): String? = when (service) {
            "floor-control" -> target.floorControlBaseUrl
            "group-management" -> target.groupManagementBaseUrl
            "location" -> target.locationBaseUrl
            "mc-data" -> target.mcDataBaseUrl
            "device-registry" -> target.deviceRegistryBaseUrl
            "media-distribution" -> target.mediaDistributionBaseUrl
            "media-video" -> target.mediaVideoBaseUrl
            "kms" -> target.kmsBaseUrl
            else -> null
        }
    }
}
