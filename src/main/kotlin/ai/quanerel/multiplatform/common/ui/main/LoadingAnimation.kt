/*
 * Draws a spinner in the button colour, centred across the full available width so it fills the
 * space a button would take.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.multiplatform.common.ui.util.buttonColor
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Shown in place of a button while its action runs.
 */
@Composable
fun LoadingAnimation() {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = buttonColor)
    }
}
