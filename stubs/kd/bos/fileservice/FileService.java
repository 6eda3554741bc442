// Stand-in for the platform's file service, written from its callers: files are kept under a local folder,
// java.io.tmpdir/kd-files unless the system property fileservice.dir names another.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FileService {
    private static final Log LOG = LogFactory.getLog(FileService.class);

    public static Path root() {
        return Paths.get(System.getProperty("fileservice.dir", System.getProperty("java.io.tmpdir") + "/kd-files"));
    }

    public String upload(FileItem item) {
        Path file = root().resolve(item.getPath().replaceFirst("^/+", ""));
        try (InputStream in = item.getInStream()) {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        LOG.info("uploaded {} to {}", item.getName(), file);
        return item.getPath();
    }
}
