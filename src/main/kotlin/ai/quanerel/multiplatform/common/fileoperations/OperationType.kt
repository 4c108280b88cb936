/*
 * Which way a file transfer moves data.
 */
package ai.quanerel.multiplatform.common.fileoperations

enum class OperationType { upload, download }
