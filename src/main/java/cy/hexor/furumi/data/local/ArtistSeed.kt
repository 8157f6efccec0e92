/*
 * Pairs an artist name with an id, defaulting the id to the negated hash of the name, and joins
 * both into an id:name key.
 */
package cy.hexor.furumi.data.local

import cy.hexor.furumi.domain.model.ArtistRef

data class ArtistSeed(
    val artistName: String,
    val artistId: Long = -artistName.hashCode().toLong(),
) {
    constructor(ref: ArtistRef) : this(ref.name, ref.id)

    val artistKey: String get() = "$artistId:$artistName"
}
