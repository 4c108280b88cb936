/*
 * Lists the entity status values with ordinals active 0, inactive 1, deleted 2.
 */
package ai.quanerel.server.persistence.en

enum class EntityStatus {
    active, inactive, deleted
}
