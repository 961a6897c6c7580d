package com.renlelia.spring.client;

import com.renlelia.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.core.io.Resource;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.converter.ResourceHttpMessageConverter;

/**
 * Resource converter which reports the progress of writing to a {@link ResourceProgressTracker}.
 *
 */
public class TrackedResourceHttpMessageConverter extends ResourceHttpMessageConverter {
    private final ResourceProgressTracker tracker;

    /**
     * Creates new converter.
     *
     * @param tracker receives the number of bytes written so far
     */
    public TrackedResourceHttpMessageConverter(ResourceProgressTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Writes the resource in {@link FileUtil#BUFFER_SIZE} chunks, reporting the progress after each.
     */
    @Override
    protected void writeContent(Resource resource, HttpOutputMessage outputMessage) throws IOException {
        try (InputStream in = resource.getInputStream()) {
            OutputStream out = outputMessage.getBody();
            byte[] buffer = new byte[FileUtil.BUFFER_SIZE];
            long written = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                written += read;
                tracker.progress(written);
            }
            out.flush();
        }
    }
}
