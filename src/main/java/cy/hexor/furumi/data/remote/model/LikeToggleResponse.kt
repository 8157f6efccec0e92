/*
 * Decoded like-toggle reply whose liked flag comes from the JSON key liked.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class LikeToggleResponse(
    @Json(name = "liked")
    val liked: Boolean,
)
