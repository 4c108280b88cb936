/*
 * Wraps one SecureFile in a response that defaults to success.
 */
package ai.quanerel.server.ktor.response

import ai.quanerel.server.ktor.response.json.SecureFile

class SecureFileResponse (var secureFile: SecureFile) : ServerResponse()
