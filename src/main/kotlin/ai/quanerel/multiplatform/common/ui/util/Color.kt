/*
 * Shared colour constants for the UI. Each is fully opaque, and selectedColor and buttonColor hold
 * the same value.
 */
package ai.quanerel.multiplatform.common.ui.util

import androidx.compose.ui.graphics.Color

val backgroundColor = Color(0xFFFAFAFA)

val lineColor = Color(0xFFDEDEDF)
val leftPaneColor = Color(0xFFF9F9FB)
val selectedColor = Color(0xFF154383)
val unselectedColor = Color(0xFF4E4E4F)
val loginBackgroundColor = Color(0xFFE4E6F2)
val buttonColor = Color(0xFF154383)
val lightGrayColor = Color(0xFFB4B4B4)
val lightButtonColor = Color(0xFF9FC1F0)
val buttonTextColor = Color.White
