/*
 * Renders the detail panel for the password item currently selected in LoginManager.model: a
 * centred domain heading, then rows for notes, account and decrypted password, each with a gray
 * copy icon on the right, and a close button at the bottom. Every value is read from the shared
 * model during composition, so the panel shows whichever item is selected when it recomposes. The
 * password is decrypted through the model while composing. The click behaviour comes from handler
 * values such as copyNotesAction, copyPasswordAction and closePasswordDetailsAction.
 */
package ai.quanerel.multiplatform.common.ui.main.passwordmanager

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.util.Fonts
import ai.quanerel.multiplatform.common.ui.util.buttonColor
import ai.quanerel.multiplatform.common.ui.util.selectedColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object PasswordDetailsLambda {
    /**
     * Declared as operator invoke so callers can write PasswordDetailsLambda() like an ordinary
     * composable call.
     */
    @Composable
    operator fun invoke() {
        // IntrinsicSize.Min sizes the column to the minimum intrinsic height of its children while
        // it still spans the full width, with 20dp of padding on every side.
        Column(
            modifier = Modifier.padding(20.dp).height(IntrinsicSize.Min).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // The double non-null assertion is a precondition: a selected item with a non-null
                // domain must exist before this panel composes, otherwise composition throws a
                // NullPointerException.
                Text(
                    modifier = Modifier.height(80.dp),
                    text = LoginManager.model.selectedPasswordItem!!.domain!!,
                    color = selectedColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Fonts.montserrat()
                )
            }
            // Fixed 8dp gap between the domain heading and the field list.
            Spacer(modifier = Modifier.height(8.dp))
            // fillMaxHeight lets the inner column use the remaining height, which the weighted
            // spacer near the end relies on to push the close button down.
            Box(
                modifier = Modifier.fillMaxWidth().fillMaxHeight().padding(top = 10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Column() {
                    // The field rows are emitted only when a selected item exists, and all three
                    // read from the same passwordItem captured here.
                    LoginManager.model.selectedPasswordItem?.let { passwordItem ->
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            Column() {
                                Text(
                                    text = "Description:",
                                    color = Color.Gray,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = Fonts.montserrat()
                                )
                                // A null notes value is shown as an empty line rather than hidden,
                                // so the row layout stays the same.
                                Text(
                                    text = passwordItem.notes ?: "",
                                    color = Color.Gray,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Normal,
                                    fontFamily = Fonts.montserrat()
                                )
                            }
                            // In a Row, weight(1f) takes all leftover width, pushing the 25dp copy
                            // icon to the right edge whatever the text length.
                            Spacer(modifier = Modifier.weight(1f))
                            // copyNotesAction(passwordItem) is called on each recomposition and
                            // its result is used as the click handler. It is not remembered,
                            // unlike the password handler below.
                            Image(
                                modifier = Modifier.width(25.dp).height(25.dp).clickable(onClick = copyNotesAction(passwordItem)),
                                painter = painterResource("copy.png"),
                                contentDescription = "Sample",
                                colorFilter = ColorFilter.tint(Color.Gray)
                            )
                        }
                        Spacer(modifier = Modifier.height(5.dp))
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            Column() {
                                Text(
                                    text = "Account:",
                                    color = Color.Gray,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = Fonts.montserrat()
                                )
                                // A null account likewise renders as an empty string.
                                Text(
                                    text = passwordItem.account ?: "",
                                    color = Color.Gray,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Normal,
                                    fontFamily = Fonts.montserrat()
                                )
                            }
                            Spacer(modifier = Modifier.weight(1f))
                            Image(
                                modifier = Modifier.width(25.dp).height(25.dp).clickable(onClick = copyAccountAction(passwordItem)),
                                painter = painterResource("copy.png"),
                                contentDescription = "Sample",
                                colorFilter = ColorFilter.tint(Color.Gray)
                            )
                        }
                        Spacer(modifier = Modifier.height(5.dp))
                        // Decryption runs inside composition, so it repeats whenever this scope
                        // recomposes. A null result is displayed as empty text below.
                        val pass = LoginManager.model.decryptPasswordItem(passwordItem)
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            Column() {
                                Text(
                                    text = "Password:",
                                    color = Color.Gray,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = Fonts.montserrat()
                                )
                                Text(
                                    text = pass ?: "",
                                    color = Color.Gray,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Normal,
                                    fontFamily = Fonts.montserrat()
                                )
                            }
                            Spacer(modifier = Modifier.weight(1f))
                            // remember(pass) keeps the same handler across recompositions and
                            // builds a new one only when the decrypted value changes, so the click
                            // always copies the value currently shown.
                            Image(
                                modifier = Modifier.width(25.dp).height(25.dp).clickable(onClick = remember(pass) { copyPasswordAction(pass) }),
                                painter = painterResource("copy.png"),
                                contentDescription = "Sample",
                                colorFilter = ColorFilter.tint(Color.Gray)
                            )
                        }
                    }
                    // This weighted spacer lies outside the let block, so it appears even with no
                    // selected item. It absorbs the leftover column height and keeps the close row
                    // at the bottom of the box.
                    Spacer(modifier = Modifier.weight(1f))
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            // Pushes the close button to the right edge of the row.
                            Spacer(modifier = Modifier.weight(1f))
                            // Clicking hands control to closePasswordDetailsAction, and the button
                            // colour comes from the shared buttonColor.
                            Button(modifier = Modifier, onClick = closePasswordDetailsAction, colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor)) {
                                passwordDetailsCloseLabel()
                            }
                        }
                }
            }
        }
    }
}
