/*
 * Shows a Swing file chooser with no parent window that allows several files and folders; any
 * result other than approval, such as cancel, yields null.
 */
package ai.quanerel.multiplatform.common.ui.common

import java.io.File
import javax.swing.JFileChooser

/**
 * The system file chooser: one or more files and folders, or null when cancelled.
 */
fun fileChooserDialog(title: String): List<File>? {
    val chooser = JFileChooser()
    chooser.dialogTitle = title
    chooser.fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES
    chooser.isMultiSelectionEnabled = true
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null
    return chooser.selectedFiles.toList()
}
