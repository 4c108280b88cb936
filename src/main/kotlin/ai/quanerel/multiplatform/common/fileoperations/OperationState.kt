/*
 * The lifecycle states a file transfer can be in.
 */
package ai.quanerel.multiplatform.common.fileoperations

enum class OperationState { running, completed, error, canceled }
