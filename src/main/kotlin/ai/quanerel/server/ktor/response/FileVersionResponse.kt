/*
 * Wraps a single SecureFileVersion in a response that defaults to success.
 */
package ai.quanerel.server.ktor.response

import ai.quanerel.server.ktor.response.json.SecureFileVersion

class FileVersionResponse(var fileVersion: SecureFileVersion) : ServerResponse()
