/*
 * Tells original files from shared ones; ordinal 0 is original, 1 shared.
 */
package ai.quanerel.server.persistence.en

enum class FileType {
    original, shared
}
