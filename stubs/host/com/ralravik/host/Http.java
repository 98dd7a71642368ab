// Stand-in for the shop's HTTP backend (test/start scope): the HTTP/1.1 plumbing of Backend (read a request, write a response).
package com.ralravik.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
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

        /**
         * The query string and the form fields, decoded (form fields win): those of a url-encoded body,
         * or the parts without a file name of a multipart body.
         */
        Map<String, String> params() {
            Map<String, String> p = new LinkedHashMap<String, String>();
            decodeForm(query, p);
            String type = header("content-type");
            if (type == null || type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                decodeForm(new String(body, UTF8), p);
            }
            for (Part part : parts()) {
                if (part.filename == null) {
                    p.put(part.name, new String(part.data, UTF8));
                }
            }
            return p;
        }

        /** The parts of a multipart/form-data body, in order; empty for any other body. */
        List<Part> parts() {
            List<Part> parts = new ArrayList<Part>();
            String type = header("content-type");
            String boundary = type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")
                    ? null : attribute(type, "boundary");
            if (boundary == null) {
                return parts;
            }
            byte[] delimiter = ("\r\n--" + boundary).getBytes(LATIN1);
            // the first delimiter has no CR LF before it
            int at = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
            while (at >= 0) {
                int start = at + delimiter.length - 2;
                if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) {
                    break; // the closing delimiter
                }
                start += 2; // CR LF after the delimiter
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(LATIN1), start);
                int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd + 4);
                if (next < 0) {
                    break; // truncated
                }
                Part part = new Part();
                for (String h : new String(body, start, headEnd - start, UTF8).split("\r\n")) {
                    int colon = h.indexOf(':');
                    String name = colon < 0 ? "" : h.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                    if (name.equals("content-disposition")) {
                        part.name = attribute(h, "name");
                        part.filename = attribute(h, "filename");
                    } else if (name.equals("content-type")) {
                        part.contentType = h.substring(colon + 1).trim();
                    }
                }
                part.data = Arrays.copyOfRange(body, headEnd + 4, next);
                if (part.name != null) {
                    parts.add(part);
                }
                at = next + 2;
            }
            return parts;
        }
    }

    /** One part of a multipart/form-data body; filename is null for a plain field. */
    static final class Part {
        String name;
        String filename;
        String contentType;
        byte[] data;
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

    /** The value of {@code key=value} or {@code key="value"} among the ';'-separated attributes of a header, or null. */
    private static String attribute(String header, String key) {
        for (String item : header.split(";")) {
            int eq = item.indexOf('=');
            if (eq > 0 && item.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String value = item.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    /** Where {@code what} first occurs in {@code in} at or after {@code from}, or -1. */
    private static int indexOf(byte[] in, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (in[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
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
