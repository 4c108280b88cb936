package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import androidx.compose.runtime.MutableState

internal fun TagsDialogNameChange(nameField: MutableState<String>): (String) -> Unit = NameFieldChange(nameField)

internal fun TagsDialogSaveAction(): () -> Unit = SaveTagsAction

internal fun TagsDialogClearAction(): () -> Unit = ClearTagsAction

internal fun TagsDialogAddTagAction(error: MutableState<String>, nameField: MutableState<String>): () -> Unit =
    AddTagAction(error, nameField)
