package com.dralatec.traceback.attribution;

/**
 * The outcome of one ReportSender.send.
 */
public interface ReportCallback {

    /**
     * The server answered, with any status.
     */
    void onResponse(HttpResponse response);

    /**
     * No answer came (response null) or sending failed; reason tells why.
     */
    void onFailure(HttpResponse response, String reason);
}
