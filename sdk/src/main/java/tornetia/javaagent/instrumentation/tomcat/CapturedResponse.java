/*
 * Wraps a servlet response so that every byte the servlet writes goes first to the container's
 * real stream and then into an in-memory copy that the interceptor reads afterwards. The tee
 * stream is created once and getWriter builds on it, so byte writes and character writes land in
 * the same copy in the order they were made. finish must be called before the copy is read,
 * because the writer can still hold characters it has not yet passed to the stream.
 */
package tornetia.javaagent.instrumentation.tomcat;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;

/**
 * Passes the response through to the client and keeps a copy of its body for the recording.
 */
class CapturedResponse extends HttpServletResponseWrapper {
    /**
     * Copy of everything written through getOutputStream or getWriter. It is never cleared.
     */
    final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private ServletOutputStream outputStream;
    private PrintWriter writer;

    CapturedResponse(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // The tee is created lazily and then reused, so repeated calls return the same stream and
        // do not fetch the container's stream again.
        if (outputStream == null) {
            ServletOutputStream out = super.getOutputStream();
            outputStream = new ServletOutputStream() {
                @Override
                public boolean isReady() {
                    return out.isReady();
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                    out.setWriteListener(writeListener);
                }

                @Override
                public void write(int b) throws IOException {
                    // Writes to the client first, so if the real write throws, the byte is not
                    // copied.
                    out.write(b);
                    body.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                    body.write(b, off, len);
                }

                @Override
                public void flush() throws IOException {
                    out.flush();
                }
            };
        }
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // Built on the tee stream so that text is copied too. Autoflush is true, so println
            // pushes characters through at once.
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), Charset.forName(getCharacterEncoding())), true);
        }
        return writer;
    }

    @Override
    public void flushBuffer() throws IOException {
        // Moves text still buffered in the writer into the tee before the container flushes and
        // commits the response.
        if (writer != null) {
            writer.flush();
        }
        super.flushBuffer();
    }

    /**
     * Flushes pending writer text into the copy without flushing the container's buffer. The
     * interceptor calls it in its finally block, before reading body.
     */
    void finish() {
        if (writer != null) {
            writer.flush();
        }
    }
}
