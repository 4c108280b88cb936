/*
 * Prints the error when the resend reports failure; success does nothing.
 */
package ai.quanerel.multiplatform.common.ui.main

internal object ResendTwofaLambda : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, error: String?) {
        if (!success) {
            println(error)
        }
    }

}
