/*
 * Carries one snapshot of a file operation's progress: its kind and state, the file's name and
 * type, progress text, percent, job id and an optional file.
 */
package ai.quanerel.multiplatform.common.fileoperations

import ai.quanerel.server.ktor.response.json.FolderListItemType
import java.io.File

data class ProgressState(val type: OperationType,
                         var state: OperationState, val fileName: String,
                         val fileType: FolderListItemType,
                         val progress: String, val percent: Float,
                         val jobId: String, val file: File? = null)
