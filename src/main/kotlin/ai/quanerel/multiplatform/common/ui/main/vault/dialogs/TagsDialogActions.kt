package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import androidx.compose.runtime.MutableState

internal fun TagsDialogNameChange(nameField: MutableState<String>): (String) -> Unit = NameFieldChange(nameField)

internal fun TagsDialogAction1(): () -> Unit = SaveTagsAction

internal fun TagsDialogAction2(): () -> Unit = ClearTagsAction

internal fun TagsDialogAction3(error: MutableState<String>, nameField: MutableState<String>): () -> Unit =
    AddTagAction(error, nameField)
