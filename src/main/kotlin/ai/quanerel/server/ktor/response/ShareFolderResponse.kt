/*
 * Returns a folder id with its SecureFile list and one AccountUser, and defaults to success.
 */
package ai.quanerel.server.ktor.response

import ai.quanerel.server.ktor.response.json.AccountUser
import ai.quanerel.server.ktor.response.json.SecureFile

class ShareFolderResponse (
        var folderId: String,
        var files: List<SecureFile>,
        var accountUser: AccountUser
): ServerResponse()
