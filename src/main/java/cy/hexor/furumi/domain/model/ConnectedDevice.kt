/*
 * One device in the connected list, flagged when active or this device.
 */
package cy.hexor.furumi.domain.model

data class ConnectedDevice(
    val id: String,
    val name: String,
    val isActive: Boolean,
    val isCurrentDevice: Boolean,
)
