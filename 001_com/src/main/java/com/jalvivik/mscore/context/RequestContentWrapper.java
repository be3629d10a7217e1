/*
 * Wraps a servlet request so its body can be read more than once. For non-multipart requests the
 * constructor reads the whole body into a byte array and keeps a UTF-8 string copy. getInputStream
 * and getReader are then served from a stream over those bytes. Multipart requests, and any
 * request whose caching fails, fall through to the wrapped request's own stream.
 */
package com.jalvivik.mscore.context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StreamUtils;

public class RequestContentWrapper extends HttpServletRequestWrapper {

    private Logger log = LoggerFactory.getLogger(RequestContentWrapper.class);

    private ServletInputStream inputStream;
    private BufferedReader reader;
    private byte[] contentAsByteArray;
    private String body;

    /**
     * A request counts as not a file when getParts returns no parts or throws; for a non-multipart
     * request the container throws ServletException, so plain JSON or form posts take the caching
     * path.
     */
    private boolean isNotFile(HttpServletRequest request) {
        try {
            Collection<Part> parts = request.getParts();
            return CollectionUtils.isEmpty(parts);
        } catch (IOException | ServletException e) {
            return true;
        }
    }

    /**
     * Any exception is logged and swallowed, leaving the cached fields null, so getBody returns
     * null and reads go to the original stream.
     */
    public RequestContentWrapper(HttpServletRequest request) throws IOException {
        super(request);
        try {
            if (isNotFile(request)) {
                // Set before parameters and body are read, because the encoding only applies to
                // reading not yet done.
                request.setCharacterEncoding(StandardCharsets.UTF_8.name());
                // Form parameters are parsed before the stream is read, since the container can
                // no longer read them from a consumed body; a form body then caches as empty.
                request.getParameterMap();
                this.contentAsByteArray = StreamUtils.copyToByteArray(request.getInputStream());
                this.inputStream = new RequestCachingInputStream(contentAsByteArray);
                this.body = new String(contentAsByteArray, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            log.error("RequestContentWrapper错误:", e);
        }
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (inputStream != null) {
            return inputStream;
        }
        return super.getInputStream();
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // Created once and reused, so every caller shares one reader position.
        if (this.reader == null) {
            this.reader = new BufferedReader(new InputStreamReader(getInputStream(), getCharacterEncoding()));
        }

        return this.reader;
    }

    public byte[] getContentAsByteArray() {
        return contentAsByteArray;
    }

    public String getBody() {
        return this.body;
    }

    /**
     * inner class to cache request body
     */
    private static class RequestCachingInputStream extends ServletInputStream {

        private final ByteArrayInputStream inputStream;

        /**
         * Create a new RequestCachingInputStream over the given cached bytes.
         *
         * @param in the cached request body
         */
        RequestCachingInputStream(byte[] in) {
            this.inputStream = new ByteArrayInputStream(in);
        }

        /**
         * Finished once the in-memory bytes are all read; isReady is always true because no I/O is
         * pending.
         */
        public boolean isFinished() {
            return this.inputStream.available() == 0;
        }

        public boolean isReady() {
            return true;
        }

        public void setReadListener(ReadListener readListener) {
        }

        @Override
        public int read() {
            return this.inputStream.read();
        }
    }


}
