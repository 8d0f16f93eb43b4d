package com.dralatec.traceback.attribution;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server's answer: status line, body text and how long the exchange took.
 */
public final class HttpResponse {

    /**
     * The status line: code and reason phrase.
     */
    public static final class Status {
        private final int code;
        private final String message;

        Status(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Status status;
    private final String body;
    private final long roundTripMillis;

    HttpResponse(int code, String message, String body, long roundTripMillis) {
        this.status = new Status(code, message);
        this.body = body != null ? body : "";
        this.roundTripMillis = roundTripMillis;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * The body as a JSON object.
     *
     * @throws JSONException when the body is not a JSON object
     */
    public JSONObject getBody() throws JSONException {
        return new JSONObject(body);
    }

    String getBodyText() {
        return body;
    }

    /**
     * Milliseconds from sending the request to having read the whole answer.
     */
    public long getRoundTripMillis() {
        return roundTripMillis;
    }
}
