/*
 * Enum with two vault modes; name and valueOf use the lowercase constant names exactly as written.
 */
package ai.quanerel.multiplatform.common.ui.main

enum class MainVaultMode{
    quanerel,
    passwordmanager
}
