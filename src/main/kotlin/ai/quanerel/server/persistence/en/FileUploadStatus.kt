/*
 * Declares the upload status values in order: initialized 0, uploading 1, uploaded 2.
 */
package ai.quanerel.server.persistence.en

enum class FileUploadStatus {
    initialized, uploading, uploaded
}
