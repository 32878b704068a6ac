package com.obmeza.android.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a multipart/form-data POST over HttpURLConnection: the constructor prepares the
 * connection, headers come next, then form fields and files are written in call order, and
 * finish() ends the body and reads the reply.
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";

    private final String boundary;
    private final HttpURLConnection httpConn;
    private final String charset;
    /**
     * The body is opened with the first part, so headers added before that are sent as request
     * headers.
     */
    private OutputStream bodyStream;
    private PrintWriter bodyWriter;

    /**
     * Prepares the connection; charset applies to the form fields and the part headers.
     */
    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    /**
     * Adds a request header; it must come before the first form field or file.
     */
    public void addHeaderField(String name, String value) {
        httpConn.setRequestProperty(name, value);
    }

    public void addFormField(String name, String value) throws IOException {
        PrintWriter out = body();
        out.append("--").append(boundary).append(LINE_FEED);
        out.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        out.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
        out.append(LINE_FEED);
        out.append(value).append(LINE_FEED);
        out.flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        PrintWriter out = body();
        out.append("--").append(boundary).append(LINE_FEED);
        out.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        out.append("Content-Type: ").append(contentType != null ? contentType : "application/octet-stream").append(LINE_FEED);
        out.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        out.append(LINE_FEED);
        out.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                bodyStream.write(buffer, 0, bytesRead);
            }
            bodyStream.flush();
        } finally {
            inputStream.close();
        }
        out.append(LINE_FEED);
        out.flush();
    }

    /**
     * Ends the body and returns the reply lines. A status other than 200 OK throws IOException.
     */
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<String>();
        PrintWriter out = body();
        out.append("--").append(boundary).append("--").append(LINE_FEED);
        out.close();

        try {
            int status = httpConn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned non-OK status: " + status);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.add(line);
                }
            } finally {
                reader.close();
            }
        } finally {
            httpConn.disconnect();
        }
        return response;
    }

    private PrintWriter body() throws IOException {
        if (bodyWriter == null) {
            bodyStream = httpConn.getOutputStream();
            bodyWriter = new PrintWriter(new OutputStreamWriter(bodyStream, charset), true);
        }
        return bodyWriter;
    }
}
