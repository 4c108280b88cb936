/*
 * Carries a list of SecureFileVersion entries without any paging fields.
 */
package ai.quanerel.server.ktor.response

import ai.quanerel.server.ktor.response.json.SecureFileVersion

class FileVersionsResponse(var versions: List<SecureFileVersion>) : ServerResponse()
