// Stand-in for the platform's temp-file cache, written from its callers: files go to the local file store
// and the URL given back is a file: URL that reads the same bytes.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.UUID;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.url.UrlService;

public class TempFileCache {
    public String saveAsUrl(String name, byte[] data, int length) {
        String path = "tempfile/" + UUID.randomUUID() + "/" + name;
        new FileService().upload(new FileItem(name, path, new ByteArrayInputStream(data, 0, length)));
        return UrlService.getAttachmentFullUrl(path);
    }

    public InputStream getInputStream(String url) {
        try {
            return URI.create(url).toURL().openStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
