/*
 * Keeps one shared OkHttp client that is built once with long timeouts, retry on connection
 * failure and an accept-all cookie store, and offers helpers for reading a response.
 * InstanceHolder creates the instance on first access, and callers reach it through the
 * companion's instance.
 */
package sk.dorvabex.android.net

import java.io.IOException
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.concurrent.TimeUnit

import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.Response

class OkHttpClientUtility private constructor() {

    private val client: OkHttpClient

    val httpClient: OkHttpClient
        get() = client

    /**
     * The CookieManager is held only by the cookie jar, so cookies last for the life of this
     * single client.
     */
    init {
        val cookieManager = CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)

        val builder = OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_CONNECT.toLong(), TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_READ.toLong(), TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .cookieJar( JavaNetCookieJar(cookieManager))
                .retryOnConnectionFailure(true)

        this.client = builder.build()
    }

    /**
     * The holder is initialized on first access, so the client is built once, when instance is
     * first read.
     */
    object InstanceHolder {
        private val INSTANCE = OkHttpClientUtility()

        val instance: OkHttpClientUtility
            get() = INSTANCE
    }

    companion object {

        @JvmStatic
        val instance: OkHttpClientUtility
            get() = InstanceHolder.instance

        const val TIMEOUT_CONNECT = 120

        const val TIMEOUT_READ = 120

        @JvmStatic
        @Throws(IOException::class)
        fun convertResponseToString(response: Response): String {
            // A response with no body yields an empty string instead of failing.
            return if (response.body != null) {
                response.body!!.string()
            } else {
                ""
            }
        }

        @JvmStatic
        fun getStatusCode(response: Response?): Int {
            // A null response yields -1, which is never a real HTTP status code.
            return response?.code ?: -1
        }
    }

}
