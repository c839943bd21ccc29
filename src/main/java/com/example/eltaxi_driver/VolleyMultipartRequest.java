/*
 * Builds a multipart/form-data body by hand. getBody writes each getParams() field as a text part,
 * then each getByteData() file as an octet-stream part, then the closing boundary, all into one
 * byte array. Subclasses supply the fields and files by overriding those two methods. The listener
 * receives the undecoded NetworkResponse, so callers read the status and bytes themselves.
 */
package com.example.eltaxi_driver;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * A Volley request whose body is multipart/form-data: the text fields of getParams() and the
 * files of getByteData(). It delivers the raw NetworkResponse.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {
    /**
     * Fixed once per request from the clock. Every part of the body and the header from
     * getBodyContentType therefore carry the same value.
     */
    private final String boundary = "volley-" + System.currentTimeMillis();
    private final Map<String, String> headers;
    private final Response.Listener<NetworkResponse> listener;

    public VolleyMultipartRequest(int method, String url, Map<String, String> headers,
                                  Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // When no headers were passed in, Volley's default headers are used instead.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    /** The files to send, by field name. */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // Empty by default, so a request that does not override this sends only text fields.
        return Collections.emptyMap();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Map<String, String> params = getParams();
        if (params != null) {
            for (Map.Entry<String, String> field : params.entrySet()) {
                // Field "a" with value "1" becomes the boundary line, then Content-Disposition
                // with name="a", a blank line, then 1 and CRLF. Names and values are written as
                // they are, encoded as UTF-8 by write.
                write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
                        + field.getValue() + "\r\n");
            }
        }
        Map<String, DataPart> files = getByteData();
        if (files != null) {
            for (Map.Entry<String, DataPart> file : files.entrySet()) {
                write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                        + "\"; filename=\"" + file.getValue().fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                // The file's bytes are copied raw with no transfer encoding. The CRLF that follows
                // ends the part before the next boundary line.
                body.write(file.getValue().data, 0, file.getValue().data.length);
                write(body, "\r\n");
            }
        }
        // The closing delimiter has two trailing dashes. It is written even when there are no
        // fields and no files, so the body is never left without one.
        write(body, "--" + boundary + "--\r\n");
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Succeeds with the raw response and passes parsed cache headers to Volley, so Volley's
        // cache rules follow the server's headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    /** One file of the body. */
    public static class DataPart {
        private final String fileName;
        private final byte[] data;

        public DataPart(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }
}
