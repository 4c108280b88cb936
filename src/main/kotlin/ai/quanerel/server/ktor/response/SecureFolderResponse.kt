/*
 * Wraps one SecureFolder in a response that defaults to success.
 */
package ai.quanerel.server.ktor.response

import ai.quanerel.server.ktor.response.json.SecureFolder

class SecureFolderResponse (var secureFolder: SecureFolder) : ServerResponse()
