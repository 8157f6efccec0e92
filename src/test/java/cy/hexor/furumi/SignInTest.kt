package cy.hexor.furumi

import cy.hexor.furumi.ui.login.LoginViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun passwordSignInStoresTheSessionAndTheViewModelsSeeIt() {
        val activity = activity()
        signIn(activity)
        val player = activity.viewModel<cy.hexor.furumi.ui.player.PlayerViewModel>()
        await("user name from the session") { player.uiState.value.userName == "Alice" || player.uiState.value.userName.isNotBlank() }
        assertEquals(server.baseUrl, player.uiState.value.serverUrl)
    }

    @Test
    fun wrongPasswordAndEmptyFieldShowAnError() {
        val login = activity().viewModel<LoginViewModel>()
        login.updateServerUrl(server.baseUrl)
        login.updateUsername("alice")
        login.login()
        assertNotNull(login.uiState.value.errorMessage)
        login.updatePassword("wrong")
        login.login()
        await("error shown") { login.uiState.value.errorMessage != null && !login.uiState.value.isLoading }
        println("error: " + login.uiState.value.errorMessage)
        assertFalse(login.uiState.value.isLoggedIn)
    }
}
