/*
 * A callback that does nothing, for places that need an action with no effect.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

internal object ViewTagsDialogEmptyAction : () -> Unit {
    override fun invoke() { }
}
