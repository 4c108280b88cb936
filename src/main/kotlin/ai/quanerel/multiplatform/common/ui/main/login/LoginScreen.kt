/*
 * Shows a login form inside a fixed-size card and runs a login attempt through LoginViewModel. The
 * email, password, error text and a loggingIn flag are kept in remembered Compose state. The text
 * fields write email and password, and the login click reads them, launches a coroutine on the
 * main dispatcher, turns the integer result of LoginViewModel.login into a message, and writes
 * error and loggingIn back. The layout reads error to show a red message and reads loggingIn to
 * swap the login button for LoadingAnimation, while the register and forgot-password clicks hand
 * navigation to LoginViewModel.
 */
package ai.quanerel.multiplatform.common.ui.main.login

import ai.quanerel.multiplatform.common.ui.main.LoadingAnimation
import ai.quanerel.multiplatform.common.ui.util.Fonts
import ai.quanerel.multiplatform.common.ui.util.buttonColor
import ai.quanerel.multiplatform.common.ui.util.lightGrayColor
import ai.quanerel.multiplatform.common.ui.util.loginBackgroundColor
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.ExperimentalResourceApi
import androidx.compose.ui.res.painterResource

@OptIn(ExperimentalResourceApi::class)
@Composable
fun LoginScreen(
    modifier: Modifier
) {
    // Each value is held with remember, so it survives recomposition but starts over from its
    // initial value when the screen leaves composition and comes back.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // An empty error means "no error shown".
    var error by remember { mutableStateOf("") }
    // This flag guards against a second submit: loginClick ignores clicks while it is true, and
    // the layout shows LoadingAnimation instead of the button. Only the failure branch sets it
    // back to false, so after a result of 1 it stays true and the animation keeps showing.
    var loggingIn by remember { mutableStateOf(false) }
    

    // This function is triggered when the register button is clicked.
    // It navigates the user to the register screen.
    val registerClick: () -> Unit = {
        LoginViewModel.navigateToRegisterScreen()
    }

    // This function is triggered when the forgot password text is clicked.
    // It navigates the user to the forgot password screen.
    val forgotPasswordClick: () -> Unit = {
        LoginViewModel.navigateToForgotPasswordScreen()
    }

    // This function is triggered when the login button is clicked.
    // It attempts to log the user in with the provided email and password.
    val loginClick: () -> Unit = {
        if (email.isNotEmpty() && password.isNotEmpty() && !loggingIn) {
            // A new scope is created on every accepted click and is not tied to the composition.
            // Because it uses Dispatchers.Main, the writes to loggingIn, error, email and password
            // below happen on the UI thread. Setting loggingIn first makes the animation appear
            // before the result arrives.
            CoroutineScope(Dispatchers.Main).launch {
                loggingIn = true
                val result= LoginViewModel.login(email, password)
                // The raw result code is written to standard output before it is mapped.
                println("Login Screen, login result is: $result")
                // The code is mapped to a message. For example, a result of 2 gives "Username or
                // password is incorrect.", which is non-empty, so the inputs are cleared below. A
                // result of 1 gives an empty string, which both the check below and the layout
                // read as no error. Codes outside 0 to 6 fall to the else branch.
                error = when (result) {
                    0 -> "Registration not completed."
                    1 -> "" // empty string signals login successful
                    2 -> "Username or password is incorrect."
                    3 -> "Two-Factor Authorization required."
                    4 -> "User account is locked."
                    5 -> "Server or network error."
                    6 -> "Unknown error."
                    else -> "Unknown result code."
                }
                // after the login attempt completes, reset the inputs on failure
                if (error.isNotEmpty()) {
                    // Both fields are cleared on every failure. Since loginClick needs both to be
                    // non-empty, the next click does nothing until the user types them again.
                    // Setting loggingIn to false brings the button back.
                    println("Login Screen, displayinng error: $error", )
                    email = ""
                    password = ""
                    loggingIn = false
                }
            }
        }
    }

    // This composable function is the root of the login screen UI. It displays the logo, email and password fields, login button, register text and forgot password text.
    // It also handles errors and displays a loading animation when the user is logging in.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(loginBackgroundColor),
        contentAlignment = Alignment.Center
    ) {
        // Card holding the login form, with fixed width, height, padding, shape and elevation.
        Card(
            modifier = Modifier
                .width(600.dp)
                .height(400.dp)
                .padding(5.dp),
            shape = RoundedCornerShape(20.dp),
            elevation = 8.dp
        ) {
            // The column is centered vertically inside the card. Its children stack in this order:
            // logo, header row, email, password, forgot-password link, optional error, and then
            // the button or the animation.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 30.dp),
                verticalArrangement = Arrangement.Center
            ) {

                // The logo image is loaded from a bundled resource by file name and drawn 200dp
                // wide.
                Image(
                    painter = painterResource("full_logo_horiz_black.png"),
                    contentDescription = "Logo",
                    modifier = Modifier.width(200.dp)
                )
                Spacer(
                    modifier = Modifier.height(10.dp)
                )
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // This title sits on the left of the header row and shares the row with the
                    // Register link.
                    Text(
                        text = "Log In",
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Fonts.montserrat(),
                        textAlign = TextAlign.Left
                    )
                    // The weighted spacer takes up all the remaining row width, which pushes the
                    // Register link to the right edge.
                    Spacer(
                        modifier = Modifier.weight(1f)
                    )
                    // Clickable register text.
                    Text(
                        text = "Register",
                        modifier = Modifier.clickable(onClick = registerClick),
                        color = buttonColor,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Fonts.montserrat(),
                        textAlign = TextAlign.Left
                    )
                }
                // The email field writes every keystroke straight into the email state, and the
                // state is the only source of its shown value.
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Email") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next
                    ),
                    singleLine = true,
                    colors = TextFieldDefaults.outlinedTextFieldColors(
                        focusedBorderColor = buttonColor,
                        unfocusedBorderColor = Color.Gray,
                    )
                )
                // This spacer keeps a fixed gap between the two input fields.
                Spacer(
                    modifier = Modifier.height(16.dp)
                )
                // PasswordVisualTransformation only masks the characters on screen. The password
                // state still holds the plain text that is passed to LoginViewModel.login.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Password") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done
                    ),
                    singleLine = true,
                    colors = TextFieldDefaults.outlinedTextFieldColors(
                        focusedBorderColor = buttonColor,
                        unfocusedBorderColor = Color.Gray
                    )
                )
                // This spacer separates the password field from the forgot-password link row.
                Spacer(
                    modifier = Modifier.height(10.dp)
                )
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // As in the header row, this weighted spacer pushes the forgot-password link
                    // to the right edge.
                    Spacer(
                        modifier = Modifier.weight(1f)
                    )
                    // Clickable forgot password text, aligned to the right.
                    Text(
                        text = "Forgot Password?",
                        modifier = Modifier.clickable(onClick = forgotPasswordClick),
                        color = lightGrayColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = Fonts.montserrat(),
                        textAlign = TextAlign.Right
                    )
                }
                // The error block is added to the layout only while error is non-empty. When a
                // message appears, the content below it moves down inside the card's fixed 400dp
                // height.
                if (error.isNotEmpty()) {
                    Spacer(
                        modifier = Modifier.height(8.dp)
                    )
                    // Centered error message.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The message text is exactly the string chosen by the when mapping in
                        // loginClick.
                        Text(
                            text = error,
                            color = Color.Red,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = Fonts.montserrat()
                        )
                    }
                }
                // This fixed gap sits above the button or the animation, whichever is shown.
                Spacer(
                    modifier = Modifier.height(32.dp)
                )
                // While loggingIn is true, the button is not composed at all, so it cannot be
                // clicked again during an attempt.
                if (loggingIn) {
                    LoadingAnimation()
                }
                else {
                    // The button is always enabled. An empty email or password is caught in
                    // loginClick, which then quietly does nothing.
                    Button(
                        onClick = loginClick,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor)
                    ) {
                        // The button label repeats the header text "Log In".
                        Text(
                            text = "Log In",
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = Fonts.montserrat()
                        )
                    }
                }
            }
        }
    }
}
