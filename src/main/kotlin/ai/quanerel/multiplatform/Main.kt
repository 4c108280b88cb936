/*
 * Desktop entry point that runs App inside a Compose application.
 */
package ai.quanerel.multiplatform

import androidx.compose.ui.window.application

/**
 * application blocks until the Compose application exits.
 */
fun main() = application { App("Compose Multiplatform") }
