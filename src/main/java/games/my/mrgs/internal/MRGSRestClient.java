/*
 * Sends one HTTP request over HttpURLConnection and keeps its outcome in fields that the caller
 * reads afterwards. Callers queue params, headers and files with the Add methods, may set timeouts
 * and an output stream, then call Execute. GET and DELETE put params in the query string; POST
 * writes params and files as a FORM or MULTIPART body. performRequest sends headers and body,
 * records the response code and message, and reads the body only for a 200 reply. It also collects
 * the response headers. An IOException raised inside performRequest is stored for getException and
 * isTimeout and passed to the HostProvider if one was given, instead of being thrown.
 */
package games.my.mrgs.internal;

import android.util.Log;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTP client for REST API
 */
public class MRGSRestClient {

    /**
     * Multipart framing: each part opens with twoHyphens + boundary + lineEnd, and the body closes
     * with twoHyphens + boundary + twoHyphens + lineEnd.
     */
    private static final String lineEnd = "\r\n";
    private static final String twoHyphens = "--";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";

    private final String url;
    /**
     * Set only when the code is 200 and no output stream was given; nulled after an unexpected
     * Throwable.
     */
    private String response;
    /**
     * IOException caught during performRequest; it is stored here rather than thrown from Execute.
     */
    private IOException exception;
    private final Optional<SSLSocketFactory> sslFactory;
    private String message;
    private int responseCode;

    /**
     * Lists keep insertion order and allow repeated names; each entry is sent once.
     */
    private final List<MRGSPair<String, String>> params = new ArrayList<>();
    private final List<MRGSPair<String, String>> headers = new ArrayList<>();
    private final List<MRGSPair<String, String>> files = new ArrayList<>();

    /**
     * When present, a 200 response body is copied into this stream instead of being kept in
     * response.
     */
    private Optional<OutputStream> outputStream = Optional.empty();
    private List<MRGSPair<String, String>> responseHeaders = new ArrayList<>();

    /**
     * Timeouts in milliseconds, applied in openConnection, so a change affects only later Execute
     * calls.
     */
    private int timeoutConnection = 30000;
    private int timeoutSocket = 35000;

    /**
     * Fixed per client from its creation time, so every multipart request from one instance uses
     * the same boundary.
     */
    private final String boundary = "mrgsclient-" + System.currentTimeMillis();

    private final HostProvider hostProvider;

    /**
     * toString gives the method name that is passed straight to setRequestMethod.
     */
    public enum RequestMethod {
        GET {
            @Override public String toString() { return "GET"; }
        },
        POST {
            @Override public String toString() { return "POST"; }
        },
        DELETE {
            @Override public String toString() { return "DELETE"; }
        }
    }

    /**
     * toString gives the Content-Type value; getBodyContentType appends the boundary for
     * MULTIPART.
     */
    public enum POSTType {
        PLAIN {
            @Override
            public String toString() {
                return "text/plain";
            }
        },
        FORM {
            @Override
            public String toString() {
                return "application/x-www-form-urlencoded";
            }
        },
        MULTIPART {
            @Override
            public String toString() {
                return "multipart/form-data; charset=utf-8";
            }
        }
    }

    public MRGSRestClient(String url, SSLSocketFactory sslFactory) {
        this(url, sslFactory, null);
    }

    public MRGSRestClient(String url) {
        this(url, null);
    }

    /**
     * A null sslFactory keeps the platform's default socket factory. A null hostProvider means a
     * failure is kept only in the stored exception.
     */
    public MRGSRestClient(String url, SSLSocketFactory sslFactory, HostProvider hostProvider) {
        this.url = url;
        this.sslFactory = Optional.ofNullable(sslFactory);
        this.hostProvider = hostProvider;
    }

    public String getResponse() { return response; }

    public String getErrorMessage() { return message; }

    public int getResponseCode() { return responseCode; }

    /**
     * True only when the stored exception is a SocketTimeoutException, which a connect or read
     * timeout raises; false while no exception is stored.
     */
    public boolean isTimeout() {
        return exception instanceof SocketTimeoutException;
    }

    public IOException getException() { return exception; }

    public void AddParam(String name, String value) {
        params.add(new MRGSPair<>(name, value));
    }

    public void AddHeader(String name, String value) {
        headers.add(new MRGSPair<>(name, value));
    }

    public void AddFile(String paramName, String filePath) {
        files.add(new MRGSPair<>(paramName, filePath));
    }

    public void setConnectionTimeout(int timeout) {
        this.timeoutConnection = timeout;
    }

    public void setSocketTimeout(int timeout) {
        this.timeoutSocket = timeout;
    }

    public void setOutputStream(OutputStream stream) {
        outputStream = Optional.of(stream);
    }

    /**
     * Without a POST type, a POST is sent as multipart form data.
     */
    public void Execute(RequestMethod method) throws IOException {
        switch (method) {
            case GET:
                performGET(method);
                break;
            case POST:
                performPOST(method, POSTType.MULTIPART);
                break;
            case DELETE:
                performDELETE(method);
                break;
        }
    }

    public void Execute(RequestMethod method, POSTType postType) throws IOException {
        switch (method) {
            case GET:
                performGET(method);
                break;
            case POST:
                performPOST(method, postType);
                break;
            case DELETE:
                performDELETE(method);
                break;
        }
    }

    private void performGET(RequestMethod method) throws IOException {
        final HttpURLConnection connection = openConnection(new URL(urlWithQuery()));
        connection.setRequestMethod(method.toString());
        performRequest(connection, null);
    }

    private void performDELETE(RequestMethod method) throws IOException {
        final HttpURLConnection connection = openConnection(new URL(urlWithQuery()));
        connection.setRequestMethod(method.toString());
        performRequest(connection, null);
    }

    /**
     * A GET's or a DELETE's params go in the URL's query string, URL-encoded, with no body.
     */
    private String urlWithQuery() throws UnsupportedEncodingException {
        final StringBuilder builder = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        for (MRGSPair<String, String> param : params) {
            builder.append(separator).append(URLEncoder.encode(param.first, "UTF-8"))
                    .append('=').append(URLEncoder.encode(param.second, "UTF-8"));
            separator = '&';
        }
        return builder.toString();
    }

    private void performPOST(RequestMethod method, POSTType postType) throws UnsupportedEncodingException, MalformedURLException, IOException {
        final HttpURLConnection connection = openConnection(new URL(url));
        connection.setRequestMethod(method.toString());
        performRequest(connection, postType);
    }

    private void performRequest(HttpURLConnection connection, POSTType postType) {

        MRGSLog.vp("MRGSRestClient performRequest: " +  connection.getURL());

        // Headers must be added before the body stream or the response code is requested, since
        // either call connects and properties are then refused.
        for (MRGSPair<String, String> header : headers) {
            connection.addRequestProperty(header.first, header.second);
        }

        InputStream inputStream = null;
        try {
            addBodyIfExists(connection, postType);

            // getResponseCode sends the request if the body step has not done so, and returns -1
            // when the reply is not valid HTTP.
            responseCode = connection.getResponseCode();
            if (responseCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }

            message = connection.getResponseMessage();

            // Only a 200 reply has its body read. Any other code leaves response and the output
            // stream untouched, while the code and message are still recorded.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                MRGSIntegrationCheck.getInstance().atLeastOneNetworkRequestCompleted();
                inputStream = connection.getInputStream();
            }

            if (inputStream != null) {
                if (outputStream.isPresent()) {
                    MRGSStreamUtils.copy(inputStream, outputStream.get());
                } else {
                    response = convertStreamToString(inputStream);
                }
            }

            // The entry with a null key holds the status line and is skipped. Only the first value
            // of each header is kept, so two Set-Cookie headers yield just the first.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    final MRGSPair<String, String> pair = new MRGSPair<>(header.getKey(), header.getValue().get(0));
                    responseHeaders.add(pair);
                }
            }
        } catch (IOException e) {
            // The failure does not propagate: Execute returns normally, so callers must check
            // getException or isTimeout.
            this.exception = e;
            if (null != hostProvider) {
                hostProvider.onHandle(url, e);
            }
        } catch (Throwable error) {
            MRGSLog.error(error.getMessage(), error);
            response = null;
            responseHeaders = null;
        } finally {
            // Closing and disconnecting run on every path; an error here is only logged, so it
            // cannot replace the stored outcome.
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
                connection.disconnect();
            } catch (Exception error) {
                MRGSLog.error(error.getMessage(), error);
            }
        }
    }

    private HttpURLConnection openConnection(URL url) throws IOException {
        final HttpURLConnection connection = createConnection(url);
        connection.setConnectTimeout(timeoutConnection);
        connection.setReadTimeout(timeoutSocket);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        // The cast holds because an https URL opens an HttpsURLConnection; plain http connections
        // never get the factory.
        if ("https".equals(url.getProtocol()) && sslFactory.isPresent()) {
            final HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            httpsConnection.setSSLSocketFactory(sslFactory.get());
        }
        return connection;
    }

    private HttpURLConnection createConnection(URL url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Applies the process-wide redirect default to this connection.
        connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        return connection;
    }

    private String getBodyContentType(POSTType type) {
        // With boundary mrgsclient-123, MULTIPART gives multipart/form-data;
        // charset=utf-8;boundary=mrgsclient-123. FORM and PLAIN return their type unchanged.
        return POSTType.MULTIPART == type ? type.toString() + ";boundary=" + boundary : type.toString();
    }

    private void addBodyIfExists(HttpURLConnection connection, POSTType postType) throws IOException {
        // With no params and no files, no body and no Content-Type are sent, even for POST; a GET
        // or a DELETE (no postType) sends none either.
        if (postType != null && (params.size() > 0 || files.size() > 0)) {
            connection.setDoOutput(true);
            connection.addRequestProperty(HEADER_CONTENT_TYPE, getBodyContentType(postType));
            DataOutputStream outputStream = null;
            try {
                outputStream = new DataOutputStream(connection.getOutputStream());
                switch (postType) {
                    case FORM:
                        addFormBody(outputStream);
                        break;
                    case MULTIPART:
                        addMultipartBody(outputStream);
                        break;
                }
            } catch (IOException e) {
                MRGSLog.error("Error adding POST body", e);
                throw e;
            } finally {
                // Flushing before close pushes out any buffered body bytes before the response
                // code is read.
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {
                       MRGSLog.error(e);
                    }
                }
            }
        }
    }

    private void addFormBody(DataOutputStream outputStream) throws IOException {
        Iterator<MRGSPair<String, String>> iterator = params.iterator();
        // Pairs are joined as name=value with & between them and no leading separator, so params
        // a=1 and b=2 give a=1&b=2.
        if (iterator.hasNext()) {
            MRGSPair<String, String> nameValuePair = iterator.next();
            outputStream.writeBytes(nameValuePair.first);
            outputStream.writeBytes("=");
            outputStream.writeBytes(nameValuePair.second);

            while (iterator.hasNext()) {
                nameValuePair = iterator.next();
                outputStream.writeBytes("&");
                outputStream.writeBytes(nameValuePair.first);
                outputStream.writeBytes("=");
                outputStream.writeBytes(nameValuePair.second);
            }
        }
    }

    private void addMultipartBody(DataOutputStream outputStream) throws IOException {
        // Text parts come first, then file parts, and one closing delimiter ends the whole body.
        writeMultipartText(outputStream);
        writeMultipartFiles(outputStream);
        outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
    }

    private void writeMultipartText(DataOutputStream outputStream) throws IOException {
        // Each text part is a delimiter line, a Content-Disposition line, a blank line and a value
        // line, each ended by CRLF. For example, param a = 1 with boundary B writes --B,
        // Content-Disposition: form-data; name="a", an empty line, then 1.
        for (MRGSPair<String, String> param : params) {
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + param.first + "\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(param.second + lineEnd);
        }
    }

    private void writeMultipartFiles(DataOutputStream outputStream) throws IOException {
        for (MRGSPair<String, String> file : files) {
            final String name = file.first;
            final File f = new File(file.second);
            // A missing path throws FileNotFoundException, which ends the body; addBodyIfExists
            // rethrows it and performRequest stores it.
            final BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(f));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            // Only the last path segment is sent as the filename, so /data/x/log.txt is sent as
            // log.txt.
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + f.getName() + "\"" + lineEnd);
            outputStream.writeBytes("Content-Type: application/octet-stream" + lineEnd);
            outputStream.writeBytes(lineEnd);
            MRGSStreamUtils.copy(inputStream, outputStream);
            outputStream.writeBytes(lineEnd);
            inputStream.close();
        }
    }

    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder builder = new StringBuilder();

        String line;
        try {
            // readLine drops line terminators and lines are joined without separators, so a,
            // newline, b becomes ab; the result is then trimmed.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e("MRGService", e.getMessage(), e);
            }
        }

        return builder.toString().trim();
    }

}
