package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

/**
 * A pending command for this device; the payload is relayed as the sender wrote it.
 */
data class ConnectedCommandResponse(
    @Json(name = "id") val id: String? = null,
    @Json(name = "command") val command: String,
    @Json(name = "payload") val payload: ConnectedCommandPayloadBody? = null,
)
