/*
 * Shows a modal list of the stored versions of the item currently selected in LoginManager.model,
 * each with a download icon. FileVersionsDialog requests the versions once, collects them into a
 * Compose state list, and renders one VersionRow per entry inside a fixed-height scrolling box
 * with a scrollbar. The dialog and its rows both read selectedItem from the same model. Both close
 * the dialog by setting showViewVersionsDialog to false, either from the Close button or right
 * after a row starts a download.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.fileoperations.DownloadUploadManager
import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.util.Fonts
import ai.quanerel.multiplatform.common.ui.util.buttonColor
import ai.quanerel.multiplatform.common.ui.util.lineColor
import ai.quanerel.multiplatform.common.ui.util.selectedColor
import ai.quanerel.multiplatform.common.ui.util.unselectedColor
import ai.quanerel.server.ktor.response.json.SecureFileVersion

import androidx.compose.foundation.Image
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import androidx.compose.ui.res.painterResource

/**
 * This formatter is shared by every row. It prints an abbreviated month name, a two-digit day and
 * a four-digit year. Because no locale is passed, the month abbreviation follows the JVM default
 * locale.
 */
val formatter = DateTimeFormatter.ofPattern("MMM dd, yyyy")

@Composable
fun FileVersionsDialog() {
    // A snapshot state list is used so that entries added later from the fetch callback trigger
    // recomposition. The remember call keeps the list across recompositions, while each new
    // opening starts with an empty list.
    val fileVersions = remember { mutableStateListOf<SecureFileVersion>() }
    // Both selectedItem and its unique_id are asserted non-null, so opening this dialog with
    // nothing selected throws. A null result leaves the list empty, and only the title and Close
    // show. The list is fetched once per opening.
    LaunchedEffect(Unit) {
        LoginManager.model.getFileVersions(LoginManager.model.selectedItem!!.unique_id!!) {
            it?.let {
                // Versions are appended in the order the response gives them, and the rows appear
                // in that order.
                fileVersions.addAll(it.versions)
            }
        }
    }
    // The dismiss handler does nothing, so clicking outside the dialog or pressing Escape leaves
    // it open. Only the Close button or a download closes it.
    Dialog(onDismissRequest = {}) {
        // The card's size is fixed. Its 600dp height must hold the title, the 480dp list box, the
        // spacers and the button row.
        Card(modifier = Modifier.width(500.dp).height(600.dp), elevation = 8.dp) {
            Column(
                modifier = Modifier.padding(20.dp).height(IntrinsicSize.Min).fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The title also asserts that the item's name is non-null, so an item without
                    // a name throws here.
                    Text(
                        LoginManager.model.selectedItem!!.name!!,
                        color = selectedColor,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Fonts.montserrat(),
                    )
                }
                Spacer(Modifier.height(8.dp))
                // The Box stacks the scrolling content and the scrollbar. The 12dp end padding on
                // the content leaves room for the scrollbar, which is aligned to CenterEnd.
                Box(modifier = Modifier.height(480.dp).fillMaxWidth().padding(top = 10.dp)) {
                    val scrollState = rememberScrollState()
                    Box(
                        modifier = Modifier.fillMaxSize().verticalScroll(scrollState)
                            .padding(end = 12.dp, bottom = 12.dp)
                    ) {
                        Column(Modifier.fillMaxWidth()) {
                            // A divider follows every row, including the last one, so the list
                            // always ends with a line.
                            for ((idx, item) in fileVersions.withIndex()) {
                                VersionRow(item)
                                Divider(
                                    modifier = Modifier.fillMaxWidth().height(1.dp),
                                    color = lineColor,
                                    thickness = 1.dp
                                )
                                // no gap after the last row
                                if (idx < fileVersions.size - 1) Spacer(Modifier.height(15.dp))
                            }
                        }
                    }
                    // The scrollbar shares scrollState with the scrolled box. Dragging the
                    // scrollbar moves the list, and scrolling the list moves the scrollbar.
                    VerticalScrollbar(
                        modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                        adapter = rememberScrollbarAdapter(scrollState)
                    )
                }


                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // This weighted spacer takes the free width and pushes the Close button to the
                    // right edge.
                    Spacer(Modifier.weight(1f))
                    Button(
                        onClick = {
                            LoginManager.model.showViewVersionsDialog = false
                        },
                        colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor)
                    ) { Text("Close") }
                }
            }
        }
    }
}

@Composable
fun VersionRow(item: SecureFileVersion) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource("file.png"),
            contentDescription = "Sample",
            modifier = Modifier.width(25.dp).height(25.dp),
            colorFilter = ColorFilter.tint(selectedColor)
        )
        Spacer(Modifier.width(10.dp))
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The stored version number is shown plus one. For example, a version value of 0
                // displays as "Version 1" and 2 displays as "Version 3".
                Text(
                    "Version " + (item.version + 1),
                    color = selectedColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Fonts.montserrat()
                )
            }
            // created_time is read as epoch seconds. A value of zero or less hides the Created
            // line entirely, leaving only the version label.
            if (item.created_time > 0)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The instant is converted in the system default time zone, so the shown day
                    // is the local calendar day. A time near midnight UTC can therefore show
                    // different dates on machines in different zones.
                    val dt = Instant.ofEpochSecond(item.created_time)
                        .atZone(ZoneId.systemDefault())
                        .toLocalDateTime()
                    Text(
                        "Created: " + dt.format(formatter),
                        color = unselectedColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = Fonts.montserrat()
                    )
                }
        }
        // This weighted spacer pushes the download icon to the far right of the row.
        Spacer(Modifier.weight(1f))
        Image(
            painter = painterResource("download.png"),
            contentDescription = "Sample",
            modifier = Modifier.width(25.dp).height(25.dp).clickable {
                // The unadjusted item.version is passed, not the displayed number plus one, so the
                // download targets the version as stored. The dialog is closed as soon as this
                // call returns.
                DownloadUploadManager.downloadFile(
                    LoginManager.model.selectedItem!!, version = item.version
                )
                LoginManager.model.showViewVersionsDialog = false
            },
            colorFilter = ColorFilter.tint(selectedColor)
        )
    }
}
