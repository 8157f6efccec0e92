/*
 * One page of history items, with the total count and the paging parameters.
 */
package cy.hexor.furumi.domain.model

data class ListeningHistoryPage(
    val items: List<ListeningHistoryItem>,
    val total: Long,
    val page: Int,
    val perPage: Int,
)
