/*
 * Loads a bundled TrueType font resource for Compose with the given weight and style.
 */
package ai.quanerel.multiplatform.common.platform

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

@Composable
fun font(
	name: String,
	res: String,
	weight: FontWeight,
	style: FontStyle,
): Font {
	// The path adds the folder and the extension, so res "Regular" resolves to font/Regular.ttf.
	return Font("font/$res.ttf", weight, style)
}
