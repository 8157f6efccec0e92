/*
 * Holds the sign-in form and drives both sign-in paths through AuthRepository. Password sign-in
 * validates the fields, then awaits login. SSO sign-in first fetches an authorization URL and
 * emits it on ssoUrlEvent, and completeSsoLogin later receives the callback URL. Both paths end in
 * finish, which clears isLoading and sets either isLoggedIn or an error message.
 */
package cy.hexor.furumi.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cy.hexor.furumi.domain.model.AuthSession
import cy.hexor.furumi.domain.model.ServerConfig
import cy.hexor.furumi.domain.repository.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

data class LoginUiState(
    val serverUrl: String = "",
    val username: String = "",
    val password: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isLoggedIn: Boolean = false,
)

@HiltViewModel
class LoginViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel() {
    /**
     * Prefilled from the saved server URL, or empty if none is saved. isLoggedIn starts true when
     * a session already exists at creation.
     */
    private val _uiState = MutableStateFlow(
        LoginUiState(
            serverUrl = authRepository.savedServerUrl.orEmpty(),
            isLoggedIn = authRepository.currentSession != null
        )
    )
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /** The SSO authorization URL, for the activity to open in a browser. */
    private val _ssoUrlEvent = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * The buffer of one lets emit return without waiting for a slow collector. With no collector
     * at all the URL is dropped, since nothing is replayed.
     */
    val ssoUrlEvent: SharedFlow<String> = _ssoUrlEvent.asSharedFlow()

    fun updateServerUrl(value: String) {
        // Each edit clears the error, so a stale message disappears while the user corrects the
        // form.
        _uiState.value = _uiState.value.copy(serverUrl = value, errorMessage = null)
    }

    fun updateUsername(value: String) {
        _uiState.value = _uiState.value.copy(username = value, errorMessage = null)
    }

    fun updatePassword(value: String) {
        _uiState.value = _uiState.value.copy(password = value, errorMessage = null)
    }

    fun login() {
        val state = _uiState.value
        // Ignored while a request runs, which guards against double taps.
        if (state.isLoading) return
        // Checks run in order, so only the first problem is shown. The password uses isEmpty
        // rather than isBlank, so a password made of spaces passes.
        val error = when {
            state.serverUrl.isBlank() -> "Enter the server URL"
            state.username.isBlank() -> "Enter your user name"
            state.password.isEmpty() -> "Enter your password"
            else -> null
        }
        if (error != null) {
            _uiState.value = state.copy(errorMessage = error)
            return
        }
        // The request uses the state captured at the tap, trimmed, while the loading flag is set
        // on the live value.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            val result = authRepository.login(
                ServerConfig(serverUrl = state.serverUrl.trim(), username = state.username.trim()),
                state.password
            )
            finish(result, "Sign-in failed")
        }
    }

    fun startSsoLogin() {
        val state = _uiState.value
        if (state.isLoading) return
        if (state.serverUrl.isBlank()) {
            _uiState.value = state.copy(errorMessage = "Enter the server URL")
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            // Loading ends before the URL is emitted; the sign-in itself completes later in
            // completeSsoLogin.
            authRepository.createSsoAuthorizationUrl(state.serverUrl.trim())
                .onSuccess { url ->
                    _uiState.value = _uiState.value.copy(isLoading = false)
                    _ssoUrlEvent.emit(url)
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "SSO sign-in failed"
                    )
                }
        }
    }

    /** Called by MainActivity with the furumi://sso-callback deep link. */
    fun completeSsoLogin(callbackUrl: String) {
        // Runs whatever the form shows, since the callback arrives from outside the form.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            finish(authRepository.completeSsoLogin(callbackUrl), "SSO sign-in failed")
        }
    }

    /** Resets the form after a sign-out; the saved server URL is kept. */
    fun onLoggedOut() {
        // Password, error and flags reset; the typed server URL is used only when none is saved,
        // and the user name is kept.
        _uiState.value = LoginUiState(
            serverUrl = authRepository.savedServerUrl ?: _uiState.value.serverUrl,
            username = _uiState.value.username
        )
    }

    /**
     * A failure without a message shows the caller's fallback text; success also empties the
     * password held in the state.
     */
    private fun finish(result: Result<AuthSession>, fallbackError: String) {
        _uiState.value = result.fold(
            onSuccess = { _uiState.value.copy(isLoading = false, password = "", isLoggedIn = true) },
            onFailure = { _uiState.value.copy(isLoading = false, errorMessage = it.message ?: fallbackError) }
        )
    }
}
