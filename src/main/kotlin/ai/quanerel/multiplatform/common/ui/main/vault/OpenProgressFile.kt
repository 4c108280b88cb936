/*
 * Opens the file behind a progress entry with the desktop's default handler, and does nothing if
 * the entry has no file. If that fails on Windows, it tries Explorer's /select on the absolute
 * path instead. Elsewhere, or if Explorer also fails, the failure is shown through the session
 * model's global error.
 */
package ai.quanerel.multiplatform.common.ui.main.vault

import ai.quanerel.multiplatform.common.fileoperations.ProgressState
import ai.quanerel.multiplatform.common.session.LoginManager

import java.awt.Desktop

internal fun openProgressFile(item: ProgressState) {
    item.file?.let {
        try {
            Desktop.getDesktop().open(it)
        } catch (e: Exception) {
            val os = System.getProperty("os.name")
            if (os.contains("Windows")) {
                // Fall back to revealing the file in Explorer
                try {
                    Runtime.getRuntime().exec("explorer.exe /select," + it.absolutePath)
                } catch (e: Exception) {
                    LoginManager.model.globalError =
                        "Error opening file: " + it.canonicalPath
                }
            } else {
                // The exception message is added to the error text when present; the ?: lambda
                // runs only for a null message and sets the shorter text.
                e.message?.also { msg ->
                    LoginManager.model.globalError =
                        "Error opening file: " + it.canonicalPath + ": " + msg
                } ?:
                    {
                        LoginManager.model.globalError =
                            "Error opening file: " + it.canonicalPath
                    }()
            }
        }
    }
}
