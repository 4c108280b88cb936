/*
 * Invitation status has just two constants, invited and then accepted, lowercase.
 */
package ai.quanerel.server.persistence.en

enum class InvitationStatus {
    invited, accepted
}
