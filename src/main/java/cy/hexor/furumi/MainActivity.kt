package cy.hexor.furumi

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import cy.hexor.furumi.ui.login.LoginScreen
import cy.hexor.furumi.ui.login.LoginViewModel
import cy.hexor.furumi.ui.player.PlayerScreen
import cy.hexor.furumi.ui.theme.FurumiTheme
import dagger.hilt.android.AndroidEntryPoint

private const val LOGIN_ROUTE = "login"
private const val PLAYER_ROUTE = "player"

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    // Activity-scoped, so the SSO deep link in onNewIntent reaches the same instance the screen shows.
    private val loginViewModel: LoginViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A recreated activity already handled its intent; handling it again would replay the SSO code.
        if (savedInstanceState == null) handleSsoCallback(intent)
        setContent {
            FurumiTheme {
                val navController = rememberNavController()
                val loginState by loginViewModel.uiState.collectAsState()
                val startRoute = rememberSaveable { if (loginState.isLoggedIn) PLAYER_ROUTE else LOGIN_ROUTE }

                LaunchedEffect(Unit) {
                    loginViewModel.ssoUrlEvent.collect { url ->
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                }
                LaunchedEffect(loginState.isLoggedIn) {
                    if (loginState.isLoggedIn && navController.currentDestination?.route == LOGIN_ROUTE) {
                        navController.navigate(PLAYER_ROUTE) {
                            popUpTo(LOGIN_ROUTE) { inclusive = true }
                            launchSingleTop = true
                        }
                    }
                }

                NavHost(navController, startDestination = startRoute) {
                    composable(LOGIN_ROUTE) {
                        LoginScreen(loginViewModel)
                    }
                    // The player's view model lives in this back-stack entry, so popping it on
                    // sign-out clears it and the next sign-in gets a fresh one.
                    composable(PLAYER_ROUTE) {
                        PlayerScreen(onLoggedOut = {
                            loginViewModel.onLoggedOut()
                            navController.navigate(LOGIN_ROUTE) {
                                popUpTo(PLAYER_ROUTE) { inclusive = true }
                                launchSingleTop = true
                            }
                        })
                    }
                }
            }
        }
    }

    // singleTask: the SSO redirect and a tap on the download notification come back here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleSsoCallback(intent)
    }

    private fun handleSsoCallback(intent: Intent?) {
        val data = intent?.data ?: return
        if (intent.action == Intent.ACTION_VIEW && data.scheme == "furumi" && data.host == "sso-callback") {
            loginViewModel.completeSsoLogin(data.toString())
        }
    }
}
