package ai.quanerel.multiplatform.common.ui.main.passwordmanager

import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

//passwordItemDetailDialog
@Composable
fun PasswordItemDetailDialog() {
    // The dismiss handler does nothing, so a back press or outside tap leaves the dialog shown;
    // only the caller removing it from composition closes it.
    Dialog(onDismissRequest = {

        },
        content = {
            Column {
                Text(
                    text = "This is a dialog",
                    fontSize = 54.sp
                )
            }
        })
}

//addPasswordItemDetailDialog
@Composable
fun AddPasswordItemDetailDialog() {
    // Same empty dismiss handler: it stays until the caller stops composing it.
    Dialog(onDismissRequest = {

    },
        content = {
            Column {
                Text(
                    text = "This is a dialog",
                    fontSize = 54.sp
                )
            }
        })
}

//generatePasswordDialog
@Composable
fun GeneratePasswordDialog() {
    Dialog(onDismissRequest = {

    },
        content = {
            Column {
                Text(
                    text = "This is a dialog",
                    fontSize = 54.sp
                )
            }
        })
}

//passwordDeleteDialog
@Composable
fun PasswordDeleteDialog() {
    Dialog(onDismissRequest = {

    },
        content = {
            Column {
                Text(
                    text = "This is a dialog",
                    fontSize = 54.sp
                )
            }
        })
}
