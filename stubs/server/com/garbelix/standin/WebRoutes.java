// Stand-in server paths for the common web view's jobs: the files that ResourceDownloadImpl downloads.
package com.garbelix.standin;

import java.nio.charset.StandardCharsets;

class WebRoutes {

    /** A file under /web/res/: its bytes name the file, so each URL has content of its own. */
    static void register() {
        StandInServer.route("/web/res/", request -> {
            String name = request.path.substring("/web/res/".length());
            if (name.isEmpty()) {
                return StandInServer.Reply.json(404, "{\"error\":{\"code\":404,\"message\":\"no file\"}}");
            }
            return StandInServer.Reply.of(200, "application/octet-stream",
                    ("resource " + name).getBytes(StandardCharsets.UTF_8));
        });
    }
}
