/*
 * Wraps one SecureFileDownloadPackage as fileInfo in a response that defaults to success.
 */
package ai.quanerel.server.ktor.response

import ai.quanerel.server.ktor.response.json.SecureFileDownloadPackage

class FileDownloadPackageResponse(var fileInfo: SecureFileDownloadPackage) : ServerResponse()
