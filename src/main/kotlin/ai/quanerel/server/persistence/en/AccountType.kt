/*
 * Names the two account types; lowercase constants make name() return lowercase strings.
 */
package ai.quanerel.server.persistence.en

enum class AccountType {
    personal, business
}
