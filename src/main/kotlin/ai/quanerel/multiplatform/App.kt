/*
 * Builds the desktop window and picks its content from LoginManager.model: a spinner while the
 * stored login is being checked, the main screen once logged in with no two-factor prompt open,
 * and the login screen otherwise. The registration check reports its outcome through
 * MainScreenResultHandler, and the model's session status and dialog flags then decide what each
 * recomposition draws. The two-factor and forgot-password dialogs are layered over whichever
 * screen is showing, each driven by its own model flag.
 */
package ai.quanerel.multiplatform

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.main.LoadingAnimation
import ai.quanerel.multiplatform.common.ui.main.MainScreen
import ai.quanerel.multiplatform.common.ui.main.MainScreenResultHandler
import ai.quanerel.multiplatform.common.ui.main.SessionStatus
import ai.quanerel.multiplatform.common.ui.main.login.ForgotPasswordDialogLambda
import ai.quanerel.multiplatform.common.ui.main.login.LoginScreen
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.TwofaDialogContent
import ai.quanerel.multiplatform.common.ui.util.Fonts
import ai.quanerel.multiplatform.common.ui.util.buttonColor
import ai.quanerel.multiplatform.common.ui.util.selectedColor
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

/**
 * The program's window: it checks the stored login, then shows the login screen or, once logged
 * in and past the two-factor code, the main screen.
 */
@Composable
fun ApplicationScope.App(title: String) {
    // The window opens at 1400 by 900 dp, and closing it ends the whole application, not just this
    // window.
    Window(
        onCloseRequest = ::exitApplication,
        title = title,
        state = rememberWindowState(size = DpSize(1400.dp, 900.dp))
    ) {
        // Buttons in buttonColor or red get light text from the theme.
        MaterialTheme(colors = lightColors(primary = buttonColor, error = Color.Red)) {
            val model = LoginManager.model
            // Keyed on Unit, so the check runs once when this content enters composition, not on
            // every recomposition.
            LaunchedEffect(Unit) {
                LoginManager.checkRegistration(MainScreenResultHandler)
            }
            when {
                model.sessionStatus == SessionStatus.checking ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { LoadingAnimation() }
                // While the two-factor prompt is up the user is not yet through, so the login
                // screen stays behind the dialog even when the status is loggedIn.
                model.sessionStatus == SessionStatus.loggedIn && !model.showTwoFaDialog -> MainScreen()
                else -> LoginScreen(Modifier)
            }
            if (model.showTwoFaDialog) {
                // The error and code fields live only while the dialog is composed, so hiding and
                // reopening it starts them empty again.
                val error = remember { mutableStateOf("") }
                val code = remember { mutableStateOf("") }
                // The empty dismiss handler means clicking outside or pressing Escape does not
                // close the prompt; it goes away only when the model flag is cleared.
                Dialog(onDismissRequest = { }) {
                    Card(modifier = Modifier.width(600.dp), elevation = 8.dp) {
                        Column {
                            TwofaDialogContent(error, code)
                            Text(
                                text = "Resend code",
                                modifier = Modifier.padding(20.dp).clickable { model.resendTwofa() },
                                color = selectedColor,
                                fontFamily = Fonts.montserrat()
                            )
                        }
                    }
                }
            }
            if (model.showForgotPasswordDialog) {
                val email = remember { mutableStateOf("") }
                val error = remember { mutableStateOf("") }
                Dialog(onDismissRequest = { model.showForgotPasswordDialog = false }) {
                    Card(modifier = Modifier.width(500.dp), elevation = 8.dp) {
                        ForgotPasswordDialogLambda(email, error)()
                    }
                }
            }
        }
    }
}
