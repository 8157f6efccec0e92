/*
 * Holds a titled list of release cards identified by a key.
 */
package cy.hexor.furumi.ui.player

import cy.hexor.furumi.domain.model.ReleaseCard

/**
 * As a data class, instances with equal fields compare equal.
 */
internal data class ReleaseSection(
    val key: String,
    val title: String,
    val releases: List<ReleaseCard>
)
