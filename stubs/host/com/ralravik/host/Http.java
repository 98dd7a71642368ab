// Stand-in for the shop's HTTP backend (test/start scope): the HTTP/1.1 plumbing of Backend (read a request, write a response).
package com.ralravik.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** One HTTP/1.1 request as a proxy receives it, and the few writes Backend needs. */
final class Http {

    static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    static final Charset UTF8 = Charset.forName("UTF-8");

    /** A parsed request. The target may be in absolute form (through a proxy) or in origin form. */
    static final class Request {
        String method;
        /** Lower-case host without port, from the absolute URL or else the Host header. */
        String host;
        /** Path without the query string. */
        String path;
        String query = "";
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        byte[] body = new byte[0];

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        boolean wantsClose() {
            return "close".equalsIgnoreCase(header("connection"));
        }

        /** The query string and, for a url-encoded body, the form fields, decoded (form fields win). */
        Map<String, String> params() {
            Map<String, String> p = new LinkedHashMap<String, String>();
            decodeForm(query, p);
            String type = header("content-type");
            if (type == null || type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                decodeForm(new String(body, UTF8), p);
            }
            return p;
        }
    }

    private Http() {
    }

    /** Reads the next request from the stream; null when the peer closed the connection between requests. */
    static Request read(InputStream in, OutputStream out) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) {
            line = readLine(in); // tolerate stray CRLF between requests
        }
        if (line == null) {
            return null;
        }
        String[] parts = line.split(" ");
        if (parts.length < 2) {
            throw new IOException("bad request line: " + line);
        }
        Request r = new Request();
        r.method = parts[0].toUpperCase(Locale.ROOT);
        for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
            int colon = h.indexOf(':');
            if (colon > 0) {
                r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
        }
        String target = parts[1];
        if ("CONNECT".equals(r.method)) {
            r.host = stripPort(target);
            r.path = "";
            return r;
        }
        String hostPort = r.header("host");
        int scheme = target.indexOf("://");
        if (scheme > 0) {
            int slash = target.indexOf('/', scheme + 3);
            hostPort = slash < 0 ? target.substring(scheme + 3) : target.substring(scheme + 3, slash);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        r.host = hostPort == null ? "" : stripPort(hostPort);
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        r.query = q < 0 ? "" : target.substring(q + 1);
        if ("100-continue".equalsIgnoreCase(r.header("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(LATIN1));
            out.flush();
        }
        r.body = readBody(in, r);
        return r;
    }

    /** Writes one complete response with a Content-Length. */
    static void write(OutputStream out, int status, String reason, String contentType, byte[] body, boolean close)
            throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        if (contentType != null) {
            head.append("Content-Type: ").append(contentType).append("\r\n");
        }
        head.append("Content-Length: ").append(body.length).append("\r\n");
        head.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
        out.write(head.toString().getBytes(LATIN1));
        out.write(body);
        out.flush();
    }

    /** Decodes "a=1&b=x%20y" into the map. */
    static void decodeForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(urlDecode(key), urlDecode(value));
        }
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return s; // a stray '%': keep the raw text
        }
    }

    private static String stripPort(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        String host = colon < 0 ? hostPort : hostPort.substring(0, colon);
        return host.toLowerCase(Locale.ROOT);
    }

    private static byte[] readBody(InputStream in, Request r) throws IOException {
        if ("chunked".equalsIgnoreCase(r.header("transfer-encoding"))) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) {
                    throw new IOException("truncated chunked body");
                }
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                if (n == 0) {
                    for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) {
                        // trailers: ignored
                    }
                    return all.toByteArray();
                }
                all.write(readFully(in, n));
                readLine(in); // CRLF after the chunk
            }
        }
        String length = r.header("content-length");
        return length == null ? new byte[0] : readFully(in, Integer.parseInt(length.trim()));
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int got = in.read(b, off, n - off);
            if (got < 0) {
                throw new IOException("truncated body");
            }
            off += got;
        }
        return b;
    }

    /** One line without its CR LF; null at end of stream before any byte. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), LATIN1);
    }
}
