/*
 * Keeps the profile screen state in a StateFlow, filled once at construction from the auth
 * repository's session and the build version, and runs sign-out. logout raises isLoggingOut around
 * the repository call and then sets isLoggedOut, which observers can use to leave the screen.
 */
package cy.hexor.furumi.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cy.hexor.furumi.BuildConfig
import cy.hexor.furumi.domain.repository.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * "Listener" is the name shown when no signed-in user name exists.
 */
data class ProfileUiState(
    val userName: String = "Listener",
    val serverUrl: String = "",
    val appVersion: String = "",
    val isLoggingOut: Boolean = false,
    val isLoggedOut: Boolean = false,
)

/** The signed-in user, the server and the app version, and signing out. */
@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel() {
    /**
     * readProfile runs during construction; nothing in this class reads the session again
     * afterwards.
     */
    private val _uiState = MutableStateFlow(readProfile())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    fun logout() {
        // A call made while a logout is marked running returns at once.
        if (_uiState.value.isLoggingOut) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoggingOut = true)
            authRepository.logout()
            _uiState.value = _uiState.value.copy(isLoggingOut = false, isLoggedOut = true)
        }
    }

    private fun readProfile(): ProfileUiState {
        val session = authRepository.currentSession
        return ProfileUiState(
            userName = session?.user?.name ?: "Listener",
            serverUrl = session?.serverBaseUrl ?: authRepository.savedServerUrl.orEmpty(),
            appVersion = BuildConfig.VERSION_NAME,
        )
    }
}
