/*
 * Wraps one PasswordItem in a response that defaults to success with no error.
 */
package ai.quanerel.server.ktor.response

import ai.quanerel.server.ktor.response.json.PasswordItem

class PasswordItemResponse (var passwordItem: PasswordItem) : ServerResponse()
