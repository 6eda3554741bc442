// Stand-in for the platform's URL service, written from its callers: a stored file's path becomes its file: URL.
package kd.bos.url;

import kd.bos.fileservice.FileService;

public class UrlService {
    public static String getAttachmentFullUrl(String path) {
        return FileService.root().resolve(path.replaceFirst("^/+", "")).toUri().toString();
    }
}
