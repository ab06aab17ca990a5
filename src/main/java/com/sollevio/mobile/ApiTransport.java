package com.sollevio.mobile;

import org.json.JSONObject;

/** A control API request: GvApi over HTTPS, or anything that answers the same calls. */
interface ApiTransport {
    GvApi.Reply call(String method, String path, JSONObject body, String token) throws Exception;

    void cancel();
}
