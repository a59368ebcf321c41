/*
 * Wraps a servlet request so that its body is read into memory when the wrapper is built, then
 * serves fresh streams over those bytes to the servlet while the interceptor keeps the array for
 * recording. The constructor has to run before anything else reads the original stream, because
 * the bytes are taken from it only once. Each call to getInputStream or getReader starts again at
 * the first byte, and both decode with the same charset that the recording uses.
 */
package tornetia.javaagent.instrumentation.tomcat;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the request body once, up front, and serves it again to the servlet, so that it can still
 * be recorded after the servlet ran.
 */
class CapturedRequest extends HttpServletRequestWrapper {
    /**
     * Holds the whole body as read in the constructor, or an empty array when the request sent
     * none. The interceptor reads it after the servlet has finished.
     */
    final byte[] body;

    CapturedRequest(HttpServletRequest request) throws IOException {
        super(request);
        String contentType = request.getContentType();
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            // the container reads a form body itself, for the servlet's getParameter
            request.getParameterMap();
        }
        this.body = request.getInputStream().readAllBytes();
    }

    Charset charset() {
        String encoding = getCharacterEncoding();
        // Falls back to UTF-8 when the request declares no encoding. An unknown encoding name
        // makes Charset.forName throw.
        return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    }

    @Override
    public ServletInputStream getInputStream() {
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                // The stream is finished once every byte of the in-memory copy has been read, for
                // example after 12 single-byte reads of a 12-byte body.
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                // All bytes are already in memory, so a read never waits.
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                throw new UnsupportedOperationException("non-blocking reads are not captured");
            }

            @Override
            public int read() {
                return in.read();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                return in.read(b, off, len);
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        // Wraps a new stream each time, so a reader obtained after getInputStream was used still
        // sees the whole body.
        return new BufferedReader(new InputStreamReader(getInputStream(), charset()));
    }
}
