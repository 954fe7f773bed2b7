package com.garbelix.operations.utils

import android.content.Context
import android.net.Uri
import com.garbelix.operations.migrate.utils.modules.ModulesManager

/**
 * The addresses of the operations services, from the family configuration: the live chat, ticket
 * and other web app pages on their web servers, the attachment storage on the "storage" general
 * server.
 */

private fun storage(path: String): String {
    // Each storage address is the "storage" server's URL with the path appended as it stands.
    return ModulesManager.getFamilyUrlManager().getGeneralUrl("storage").URL() + path
}

/**
 * The live chat page of the game for the player (context: the caller's, unused by the address).
 */
fun livechat(context: Context, gameId: String?, userId: String?): String {
    // Uri.Builder encodes the values. A null game or user id is sent as an empty parameter, not
    // left out.
    return Uri.parse(ModulesManager.getFamilyUrlManager().getWebUrl("livechat").URL() + "/")
        .buildUpon()
        .appendQueryParameter("game_id", gameId ?: "")
        .appendQueryParameter("user_id", userId ?: "")
        .build()
        .toString()
}

/**
 * The ticket page (customer service tickets) of the game for the player, on the "ticket" web
 * server.
 */
fun ticket(context: Context, gameId: String?, userId: String?): String {
    // The ticket page is the root of the "ticket" web app.
    return webApp(context, "ticket", "", gameId, userId)
}

/**
 * A page of a web app at path (no leading "/") of the web app's own web server, for the game and
 * the player.
 */
fun webApp(context: Context, webAppId: String, path: String?, gameId: String?, userId: String?): String {
    // A null path gives the web app's root. Path "a/b" gives the web app's URL +
    // "/a/b?game_id=..&user_id=..".
    return Uri.parse(ModulesManager.getFamilyUrlManager().getWebUrl(webAppId).URL() + "/" + (path ?: ""))
        .buildUpon()
        .appendQueryParameter("game_id", gameId ?: "")
        .appendQueryParameter("user_id", userId ?: "")
        .build()
        .toString()
}

/**
 * A file up to one part: multipart form data (token, filename, payload, file).
 */
fun uploadResource(): String = storage("/api/c/attachment/upload")

/**
 * Starts a multipart upload: JSON (token, filename, payload); answers its upload_id.
 */
fun multipartUploadCreateResource(): String = storage("/api/c/attachment/multipart/create")

/**
 * One part: multipart form data (token, upload_id, part_number, file); answers its etag.
 */
fun multipartUploadUploadResource(): String = storage("/api/c/attachment/multipart/part")

/**
 * Completes an upload: JSON (token, upload_id, parts of etag and part_number).
 */
fun multipartUploadCompleteResource(): String = storage("/api/c/attachment/multipart/complete")

/**
 * Drops an upload and its parts: JSON (token, upload_id).
 */
fun multipartUploadAbortResource(): String = storage("/api/c/attachment/multipart/abort")
