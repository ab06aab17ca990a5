package com.sollevio.mobile;

import org.json.JSONObject;
import org.json.JSONTokener;

final class ApiResponse {
    private ApiResponse() {
    }

    /** A 2xx body is its JSON value; any other status throws with the body's "detail" text. */
    static Object parse(int status, String text) throws Exception {
        if (status >= 200 && status < 300) return new JSONTokener(text).nextValue();
        String detail = "";
        try {
            Object body = new JSONTokener(text).nextValue();
            if (body instanceof JSONObject) detail = ((JSONObject) body).optString("detail");
        } catch (Exception ignored) {
        }
        throw new GvApi.ApiException(status, detail);
    }
}
