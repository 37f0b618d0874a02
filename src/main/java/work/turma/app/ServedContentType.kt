package work.turma.app

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Keeps the type an image was served with. Coil guesses a MIME type from the URL's extension when a
 * response has no `Content-Type` or a `text/plain` one, so `x.svg` served as text would be taken as
 * declared SVG and `x.png` as a declared bitmap. Such responses get `application/octet-stream`
 * instead: nothing is declared, and the decoders sniff the bytes.
 *
 * Coil's disk cache stores the headers after this interceptor, so entries cached without it live in
 * another directory (see [TurmaApplication.newImageLoader]).
 */
object ServedContentType : Interceptor {
    private const val UNDECLARED = "application/octet-stream"

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val served = response.header("Content-Type")
        if (served != null && !served.trim().startsWith("text/plain", ignoreCase = true)) return response
        return response.newBuilder().header("Content-Type", UNDECLARED).build()
    }
}
