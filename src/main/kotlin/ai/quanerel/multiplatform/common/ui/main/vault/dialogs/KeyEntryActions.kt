/*
 * Handlers of the key entry dialog, which report through LoginManager.model's error text and
 * flags; selectPemFile only raises the flag that MainScreen's file picker watches.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.fileoperations.KeyManager
import ai.quanerel.multiplatform.common.session.LoginManager

/**
 * Stores the key when it reads as a PEM private key and closes the dialog; otherwise shows the
 * error and keeps the dialog open.
 */
internal fun submitKey(privateKey: String) {
    try {
        KeyManager.storePrivateKey(privateKey)
    } catch (e: Exception) {
        LoginManager.model.error = "This is not a valid private key."
        return
    }
    // The flag is read back from the settings, and the error cleared, only after a store that did
    // not throw.
    LoginManager.model.hasPrivateKey = KeyManager.hasPrivateKey()
    LoginManager.model.error = ""
    LoginManager.model.showEnterKeyDialog = false
}

internal fun cancelKeyEntry() {
    LoginManager.model.error = ""
    LoginManager.model.showEnterKeyDialog = false
}

internal fun selectPemFile() {
    LoginManager.model.showPemFilePicker = true
}
