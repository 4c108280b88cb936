/*
 * Builds the Montserrat font family from two faces loaded through the platform font helper: one
 * normal weight and one bold, both upright.
 */
package ai.quanerel.multiplatform.common.ui.util

import ai.quanerel.multiplatform.common.platform.font
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

object Fonts {
    /**
     * Each call builds a new FontFamily, and nothing here caches it.
     */
    @Composable
    fun montserrat() =
        FontFamily(
            font("Montserrat-Regular", "Montserrat-Regular", FontWeight.Normal, FontStyle.Normal),
            font("Montserrat-Bold", "Montserrat-Bold", FontWeight.Bold, FontStyle.Normal),
        )
}
