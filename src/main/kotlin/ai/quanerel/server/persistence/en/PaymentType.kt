/*
 * Stripe is the only payment type constant, so values() holds one entry.
 */
package ai.quanerel.server.persistence.en

enum class PaymentType {
    stripe
}
