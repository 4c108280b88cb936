/*
 * Private no-argument callback whose invoke does nothing when called.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

private data object GetMoreStorageNoOp : () -> Unit {

    override fun invoke() {
        // NOTE: no-op
    }
}
