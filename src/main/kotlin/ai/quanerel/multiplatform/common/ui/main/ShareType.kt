/*
 * Says whether a share targets a single file or a folder.
 */
package ai.quanerel.multiplatform.common.ui.main

enum class ShareType {
    file,
    folder
}
