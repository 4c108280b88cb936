// Material 1.7 deprecates RippleTheme and LocalRippleTheme at ERROR level and reads them only when
// LocalUseFallbackRippleImplementation is set; the label wrappers below still provide them.
@file:Suppress("DEPRECATION_ERROR")

package ai.quanerel.multiplatform.common.ui.main.passwordmanager

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.util.Fonts
import ai.quanerel.multiplatform.common.ui.util.buttonColor
import ai.quanerel.multiplatform.common.ui.util.selectedColor
import ai.quanerel.multiplatform.common.ui.util.unselectedColor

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
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Text
import androidx.compose.material.ripple.LocalRippleTheme
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material.ripple.RippleTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.jvm.internal.Ref
import androidx.compose.ui.res.painterResource

/**
 * Renders the password generator panel. All state lives in holders passed in by the caller, so
 * writes made here are visible to the caller after each interaction. Only sliderPosition and
 * generatedPass are Compose state. The Ref.BooleanRef flags are plain fields, so writing them does
 * not by itself trigger a redraw.
 */
@Composable
fun PasswordGeneratorContent(
    checkedStateLower: Ref.BooleanRef,
    checkedStateUpper: Ref.BooleanRef,
    checkedStateNumbers: Ref.BooleanRef,
    checkedStateSpecial: Ref.BooleanRef,
    sliderPosition: MutableState<Float>,
    generatedPass: MutableState<String>,
    onLowerChange: (Boolean) -> Unit,
    onUpperChange: (Boolean) -> Unit,
    onNumbersChange: (Boolean) -> Unit,
    onSpecialChange: (Boolean) -> Unit
) {
    // The column's height is set to the minimum intrinsic height of its children. That measured
    // height is what the inner Box's fillMaxHeight then fills, so the Box and the column end up
    // the same height.
    Column(modifier = Modifier.padding(20.dp).height(IntrinsicSize.Min).fillMaxWidth()){
        // The centred title row is the only text here drawn in selectedColor other than the
        // generated password. The section labels below use unselectedColor.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Text("Generate Secure Password", color = selectedColor, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = Fonts.montserrat())

        }
        // Fixed gap between the title and the Box; the Box's own 10.dp top padding adds to it,
        // giving 18.dp before the "Length" label.
        Spacer(modifier = Modifier.height(8.dp))
        // The Box has a single child, the column below, which it aligns to the top start. Its
        // fillMaxHeight gives that column a bounded height to work within.
        Box(modifier = Modifier.fillMaxWidth().fillMaxHeight().padding(top = 10.dp), contentAlignment = Alignment.TopStart) {
            // The sections stack in this order: length slider, option toggles, generated password
            // with its icons, and the NO/YES row at the bottom.
            Column(modifier = Modifier.fillMaxWidth()) {
                // Section label, styled like the "Options" and "Generated" labels: 18.sp, bold,
                // montserrat, unselectedColor.
                Text("Length", color = unselectedColor, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily =  Fonts.montserrat(), textAlign = TextAlign.Left)
                Spacer(modifier = Modifier.height(8.dp))
                // SpaceBetween places the slider at the left and the numeric label at the right
                // edge. With valueRange 8..24 and steps = 15, the thumb snaps to 17 positions one
                // unit apart (8, 9, ... 24). So toInt() hands getRandomPassword a length from 8 to
                // 24.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // Every drag update regenerates the password, not only the final position.
                    // sliderPosition is written first, then read back, so the length passed on is
                    // the new value.
                    Slider(
                        value = sliderPosition.value, onValueChange = { newValue ->
                            sliderPosition.value = newValue
                            generatedPass.value = getRandomPassword(
                                sliderPosition.value.toInt(),
                                checkedStateUpper.element,
                                checkedStateLower.element,
                                checkedStateNumbers.element,
                                checkedStateSpecial.element
                            )
                        },
                        valueRange = 8f..24f, modifier = Modifier.width(350.dp).height(30.dp),
                        steps = 15,
                        colors = SliderDefaults.colors(
                            thumbColor = selectedColor,
                            activeTrackColor = selectedColor,
                            inactiveTrackColor = selectedColor
                        )
                    )
                    // Shows the same truncated integer that is passed as the password length, so
                    // the label and the generated length agree.
                    Text( sliderPosition.value.toInt().toString(), color = unselectedColor, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = Fonts.montserrat(), textAlign = TextAlign.Right)
                }
                // Gap between the length row and the options section.
                Spacer(modifier = Modifier.height(8.dp))
                // Heads the four option rows, each of which writes one of the Ref flags.
                Text("Options", color = unselectedColor, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily =  Fonts.montserrat(), textAlign = TextAlign.Left)
                // Only 3.dp here because each option row is 40.dp tall with its content centred
                // vertically, so the rows supply their own spacing.
                Spacer(modifier = Modifier.height(3.dp))
                // The whole row is the toggle target and carries Role.Checkbox. Label and box then
                // act as one control and are announced as one checkbox.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp)
                        .toggleable(
                            value = checkedStateLower.element,
                            onValueChange = { checked ->
                                onLowerChange(checked)
                                checkedStateLower.element = checked
                                refreshPassword(checkedStateUpper, checkedStateLower, checkedStateNumbers, checkedStateSpecial, sliderPosition, generatedPass)
                            },
                            role = Role.Checkbox
                        )
                        .padding(horizontal = 16.dp)
                ) {
                    // onCheckedChange is null so the checkbox adds no click handler of its own.
                    // Clicks go only through the row's toggleable, which avoids handling one tap
                    // twice.
                    Checkbox(
                        checked = checkedStateLower.element,
                        onCheckedChange = null,
                        colors = CheckboxDefaults.colors(
                            checkedColor = selectedColor,
                            checkmarkColor = Color.White
                        )
                    )
                    // The label sits inside the toggleable row, so tapping the text flips the
                    // option just as tapping the box does. The 16.dp start padding separates it
                    // from the checkbox.
                    Text(
                        text = "Lower Case",
                        modifier = Modifier.padding(start = 16.dp),
                        color = unselectedColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Fonts.montserrat()
                    )
                }
                // Same pattern as the Lower Case row. In every option handler the caller's
                // callback runs first, while the Ref still holds the old value. The Ref is set
                // next, and refreshPassword runs last so it sees the new flag. Example: unticking
                // Upper Case calls onUpperChange(false) while checkedStateUpper.element is still
                // true.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp)
                        .toggleable(
                            value = checkedStateUpper.element,
                            onValueChange = { checked ->
                                onUpperChange(checked)
                                checkedStateUpper.element = checked
                                refreshPassword(checkedStateUpper, checkedStateLower, checkedStateNumbers, checkedStateSpecial, sliderPosition, generatedPass)
                            },
                            role = Role.Checkbox
                        )
                        .padding(horizontal = 16.dp)
                ) {
                    // Here too onCheckedChange is null, so the row's toggleable is the only path
                    // that changes checkedStateUpper. The tick shown reflects the flag as read at
                    // the last composition of this panel.
                    Checkbox(
                        checked = checkedStateUpper.element,
                        onCheckedChange = null,
                        colors = CheckboxDefaults.colors(
                            checkedColor = selectedColor,
                            checkmarkColor = Color.White
                        )
                    )
                    // Label for the upper-case option; styled like the other three option labels.
                    Text(
                        text = "Upper Case",
                        modifier = Modifier.padding(start = 16.dp),
                        color = unselectedColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Fonts.montserrat()
                    )
                }
                // Numbers row. Its handler passes the four flags to refreshPassword in the order
                // upper, lower, numbers, special. That is the same order the slider handler uses
                // for getRandomPassword, and any edited call must keep it.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp)
                        .toggleable(
                            value = checkedStateNumbers.element,
                            onValueChange = { checked ->
                                onNumbersChange(checked)
                                checkedStateNumbers.element = checked
                                refreshPassword(checkedStateUpper, checkedStateLower, checkedStateNumbers, checkedStateSpecial, sliderPosition, generatedPass)
                            },
                            role = Role.Checkbox
                        )
                        .padding(horizontal = 16.dp)
                ) {
                    // Reflects checkedStateNumbers; it has no click handler of its own.
                    Checkbox(
                        checked = checkedStateNumbers.element,
                        onCheckedChange = null,
                        colors = CheckboxDefaults.colors(
                            checkedColor = selectedColor,
                            checkmarkColor = Color.White
                        )
                    )
                    // Label for the numbers option.
                    Text(
                        text = "Numbers",
                        modifier = Modifier.padding(start = 16.dp),
                        color = unselectedColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Fonts.montserrat()
                    )
                }
                // Special Characters row. The four option rows differ only in the Ref, the
                // callback and the label text. A new option therefore needs its own Ref, a
                // callback parameter, and a matching argument in every refreshPassword and
                // getRandomPassword call.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp)
                        .toggleable(
                            value = checkedStateSpecial.element,
                            onValueChange = { checked ->
                                onSpecialChange(checked)
                                checkedStateSpecial.element = checked
                                refreshPassword(checkedStateUpper, checkedStateLower, checkedStateNumbers, checkedStateSpecial, sliderPosition, generatedPass)
                            },
                            role = Role.Checkbox
                        )
                        .padding(horizontal = 16.dp)
                ) {
                    // Reflects checkedStateSpecial; clicks reach it only through the row above.
                    Checkbox(
                        checked = checkedStateSpecial.element,
                        onCheckedChange = null,
                        colors = CheckboxDefaults.colors(
                            checkedColor = selectedColor,
                            checkmarkColor = Color.White
                        )
                    )
                    // Label for the special-characters option, the last of the four rows.
                    Text(
                        text = "Special Characters",
                        modifier = Modifier.padding(start = 16.dp),
                        color = unselectedColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Fonts.montserrat()
                    )
                }
                // Gap between the last option row and the generated-password section.
                Spacer(modifier = Modifier.height(8.dp))
                // Heads the row that shows generatedPass and its copy and refresh icons.
                Text("Generated", color = unselectedColor, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily =  Fonts.montserrat(), textAlign = TextAlign.Left)
                // Small gap, matching the one under "Options".
                Spacer(modifier = Modifier.height(3.dp))
                // The row fills the width, giving the weighted spacer inside it space to take. The
                // password text stays at the left and the icons at the right.
                Row( Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Reading generatedPass.value here is what makes this panel redraw when any
                    // handler assigns a new password.
                    Text(generatedPass.value, color = selectedColor, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = Fonts.montserrat())
                    // Takes the leftover width, pushing the copy and refresh icons to the right
                    // edge whatever the password length.
                    Spacer(modifier = Modifier.weight(1f))
                    // Copy icon. The clickable modifier makes the whole 25.dp image the tap
                    // target, and the Gray tint recolours the png.
                    Image(
                        painterResource("copy.png"),
                        contentDescription = "Sample",
                        modifier = Modifier
                            .width(25.dp)
                            .height(25.dp)
                            .clickable() {
                                // The copy, refresh and YES actions all go through runClickAction;
                                // NO is the only button in this panel that calls its action
                                // directly.
                                runClickAction {
                                    // The MutableState holder itself is passed rather than its
                                    // string. The callee therefore reads whatever password is
                                    // current at click time, not the value captured at
                                    // composition.
                                    copyPassword(generatedPass)
                                }
                            },
                        colorFilter = ColorFilter.tint(Color.Gray)
                    )
                    // 10.dp gap between the copy and refresh icons.
                    Spacer(modifier = Modifier.width(10.dp))
                    // Refresh icon, with the same size, tint and runClickAction wrapping as the
                    // copy icon.
                    Image(
                        painterResource("refresh.png"),
                        contentDescription = "Sample",
                        modifier = Modifier
                            .width(25.dp)
                            .height(25.dp)
                            .clickable() {
                                // Uses the current slider length and flags, so the result matches
                                // what a change of any control would produce.
                                runClickAction { refreshPassword(checkedStateUpper,checkedStateLower, checkedStateNumbers, checkedStateSpecial, sliderPosition, generatedPass) }
                            },
                        colorFilter = ColorFilter.tint(Color.Gray)
                    )
                }
                // The Box hands this column a bounded maximum height, so the weighted spacer takes
                // all the leftover height. That pushes the NO/YES row to the bottom of the panel.
                Spacer(modifier = Modifier.weight(1f))
                // The row gets a bounded maximum width from the column. Because it has a weighted
                // child, it grows to that width instead of wrapping its buttons.
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // This spacer absorbs the row's spare width, so NO and YES sit at the right
                    // edge. Without it both buttons would sit at the start.
                    Spacer(modifier = Modifier.weight(1f))
                    // NO only sets LoginManager.model.showPasswordGenerateDialog to false. It
                    // leaves every holder alone, so generatedPass, sliderPosition and the four
                    // flags keep their values for the caller.
                    Button(
                        onClick = {
                            LoginManager.model.showPasswordGenerateDialog = false
                        },
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = Color.Red
                        )
                    ) {
                        // The ripple theme is provided inside the button's content, so it applies
                        // to indications drawn by that content.
                        CompositionLocalProvider(
                            LocalRippleTheme provides object : RippleTheme {
                                // White is the base colour of ripples under this theme. Because
                                // every alpha below is zero, it never shows.
                                @Composable
                                override fun defaultColor() = Color.White

                                // Supplies one alpha per interaction state. These alphas combine
                                // with defaultColor to give the ripple's final colour.
                                @Composable
                                override fun rippleAlpha(): RippleAlpha {
                                    // All four alpha values are zero, so any ripple drawn under
                                    // this theme is fully transparent.
                                    return RippleAlpha(0.0f, 0.0f, 0.0f, 0.0f)
                                }
                            }
                        ) {
                            // The label uses the theme's body1 font family, not
                            // Fonts.montserrat(), which every other text in this panel uses.
                            Text("NO", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily =  MaterialTheme.typography.body1.fontFamily)
                        }
                    }
                    // 8.dp between the NO and YES buttons.
                    Spacer(modifier = Modifier.width(8.dp))
                    // YES uses buttonColor as its background, where NO uses Color.Red. Its action
                    // goes through runClickAction like the icon handlers.
                    Button(
                        onClick = {
                            runClickAction {
                                // Called from the YES button with only the generated password, so
                                // the length and option flags are left as they are.
                                acceptGeneratedPassword(generatedPass)
                            }
                        },
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = buttonColor
                        )
                    ) {
                        // Same zero-alpha ripple theme as the NO button, wrapping only the label.
                        CompositionLocalProvider(
                            LocalRippleTheme provides object : RippleTheme {
                                // Same white base colour as the NO button's theme.
                                @Composable
                                override fun defaultColor() = Color.White

                                // Each button builds its own anonymous theme object, so a change
                                // made to one is not picked up by the other.
                                @Composable
                                override fun rippleAlpha(): RippleAlpha {
                                    // Zero alpha for every state, matching the NO button's theme.
                                    return RippleAlpha(0.0f, 0.0f, 0.0f, 0.0f)
                                }
                            }
                        ) {
                            // Styled like the NO label: white, 14.sp, bold, body1 font family.
                            Text("YES", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily =  MaterialTheme.typography.body1.fontFamily)
                        }
                    }
                }

            }
        }
    }
}
