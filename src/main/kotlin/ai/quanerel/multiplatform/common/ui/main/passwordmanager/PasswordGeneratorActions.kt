/*
 * Backs the password generator dialog. refreshPassword feeds the dialog's option flags and slider
 * into getRandomPassword, and copyPassword and copyToClipboard put text on the system clipboard.
 * acceptGeneratedPassword passes the result through the model to an open create form, then closes
 * the generator. The character classes and the random source are shared by every call.
 */
package ai.quanerel.multiplatform.common.ui.main.passwordmanager

import ai.quanerel.multiplatform.common.session.LoginManager
import androidx.compose.runtime.MutableState
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.security.SecureRandom
import kotlin.jvm.internal.Ref

/**
 * The four classes hold 26, 26, 10 and 26 characters, so with all of them enabled the pool is 88
 * long and each character is one of 88.
 */
private const val upperCaseChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
private const val lowerCaseChars = "abcdefghijklmnopqrstuvwxyz"
private const val numberChars = "0123456789"
private const val specialChars = "!@#\$%^&*()-_=+[]{};:,.<>?/"

/**
 * One cryptographically strong generator is reused for every password rather than created per
 * call.
 */
private val passwordRandom = SecureRandom()

/**
 * The enabled character classes form one pool, and each character is drawn from it on its own,
 * so a short password need not hold every class. With no class enabled the pool is empty, and so
 * is the password.
 */
fun getRandomPassword(length: Int, upper: Boolean, lower: Boolean, numbers: Boolean, special: Boolean): String {
    val pool = StringBuilder()
    if (upper) pool.append(upperCaseChars)
    if (lower) pool.append(lowerCaseChars)
    if (numbers) pool.append(numberChars)
    if (special) pool.append(specialChars)
    if (pool.isEmpty()) {
        return ""
    }
    val password = StringBuilder()
    // A zero or negative length repeats nothing and yields an empty password.
    repeat(length) {
        password.append(pool[passwordRandom.nextInt(pool.length)])
    }
    return password.toString()
}

/**
 * Makes a new password from the current slider length and option flags.
 */
fun refreshPassword(
    upper: Ref.BooleanRef,
    lower: Ref.BooleanRef,
    numbers: Ref.BooleanRef,
    special: Ref.BooleanRef,
    slider: MutableState<Float>,
    generatedPass: MutableState<String>
) {
    // The slider value is truncated, e.g. 15.9 gives a length of 15.
    generatedPass.value = getRandomPassword(slider.value.toInt(), upper.element, lower.element, numbers.element, special.element)
}

fun copyPassword(generatedPass: MutableState<String>) {
    copyToClipboard(generatedPass.value)
}

/**
 * The YES button: hands the generated password to the open add/edit password form, which takes it
 * from the model, and closes the generator. With no form open nothing is handed on, so no later
 * form picks up a stale password.
 */
fun acceptGeneratedPassword(generatedPass: MutableState<String>) {
    if (LoginManager.model.showPasswordCreateDialog) {
        LoginManager.model.generatedPassword = generatedPass.value
    }
    LoginManager.model.showPasswordGenerateDialog = false
}

/**
 * Runs the click body it wraps.
 */
fun runClickAction(block: () -> Unit) {
    block()
}

/**
 * Puts the text on the system clipboard.
 */
fun copyToClipboard(text: String) {
    // Passing null as the owner means no notice comes back when something else later replaces the
    // clipboard.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}
