/*
 * Runs a user search for jam invites and writes the loading flag, results or error into the UI
 * state. Each step checks the query against the current jamInviteQuery, so a response for a query
 * the user has since changed never overwrites newer state.
 */
package cy.hexor.furumi.ui.player

internal suspend fun PlayerViewModel.searchJamInviteUsers(query: String) {
    // A blank or already superseded query returns before the loading flag is set.
    if (query != _uiState.value.jamInviteQuery || query.isBlank()) return
    _uiState.value = _uiState.value.copy(
        isJamInviteSearchLoading = true,
    )
    // On success, the excluded jam is the one matching currentJamId, else the first active or
    // owned jam; with no jams, nothing is filtered out.
    playerRepository.searchJamUsers(query).fold(
        onSuccess = { users ->
            if (query != _uiState.value.jamInviteQuery) return@fold
            // Users already in the current jam are left out of the invite results
            val excludedIds = _uiState.value.connectedDevicesState
                ?.jams
                ?.let { jams ->
                    jams.firstOrNull { jam -> jam.id == _uiState.value.connectedDevicesState?.currentJamId }
                        ?: jams.firstOrNull { jam -> jam.isActive || jam.isOwner }
                }
                ?.members
                ?.map { member -> member.userId }
                ?.toSet()
                .orEmpty()
            _uiState.value = _uiState.value.copy(
                isJamInviteSearchLoading = false,
                jamInviteUsers = users.filter { user -> user.id !in excludedIds },
            )
        },
        onFailure = { error ->
            if (query != _uiState.value.jamInviteQuery) return@fold
            _uiState.value = _uiState.value.copy(
                isJamInviteSearchLoading = false,
                connectedDevicesError = error.message ?: "Unable to search users",
            )
        },
    )
}
