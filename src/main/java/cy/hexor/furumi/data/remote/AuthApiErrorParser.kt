/*
 * Turns a failed Retrofit response into one readable message: the JSON "error" field when present,
 * otherwise the status and a short preview of the body.
 */
package cy.hexor.furumi.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import cy.hexor.furumi.data.remote.model.ErrorResponse
import javax.inject.Inject
import retrofit2.Response

class AuthApiErrorParser @Inject constructor(
    moshi: Moshi
) {
    private val errorAdapter: JsonAdapter<ErrorResponse> = moshi.adapter(ErrorResponse::class.java)

    fun messageFrom(response: Response<*>): String {
        val statusCode = response.code()
        // string() consumes the error body, so it can be read only once.
        val rawBody = response.errorBody()?.string()
        if (rawBody.isNullOrBlank()) {
            return "Server error $statusCode"
        }

        // Malformed JSON is caught here and yields null.
        val parsedMessage = runCatching {
            errorAdapter.fromJson(rawBody)?.error
        }.getOrNull()

        // For example, a 502 with an HTML body yields "Server error 502: " followed by its first
        // 160 characters.
        return parsedMessage
            ?.takeIf { it.isNotBlank() }
            ?: "Server error $statusCode: ${rawBody.take(MAX_ERROR_PREVIEW_LENGTH)}"
    }

    companion object {
        private const val MAX_ERROR_PREVIEW_LENGTH = 160
    }
}
