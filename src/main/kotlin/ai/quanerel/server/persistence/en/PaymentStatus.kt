/*
 * Payment outcome is one of two constants, success or error, lowercase.
 */
package ai.quanerel.server.persistence.en

enum class PaymentStatus {
    success, error
}
