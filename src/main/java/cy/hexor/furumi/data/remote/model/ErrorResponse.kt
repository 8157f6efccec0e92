package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

/**
 * A body without the error key parses with error null.
 */
data class ErrorResponse(
    @Json(name = "error") val error: String? = null,
)
