package ai.quanerel.multiplatform.common.ui.util

import androidx.compose.ui.graphics.Color

/**
 * ARGB hex; the leading FF makes every color here fully opaque.
 */
val BackgroundColor = Color(0xFFFAFAFA)

val LineColor = Color(0xFFDEDEDF)
val LeftPaneColor = Color(0xFFF9F9FB)
val SelectedColor = Color(0xFF154383)
val UnselectedColor = Color(0xFF4E4E4F)
val LoginBackgroundColor = Color(0xFFE4E6F2)
val ButtonColor = Color(0xFF154383)
val LightGrayColor = Color(0xFFB4B4B4)
val LightButtonColor = Color(0xFF9FC1F0)
