// Part of the server stand-in (StandInServer): photo upload (CommonApi.imageUpload). It keeps the
// bytes of the multipart part "file" and answers the URL it then serves them at.
package server;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

final class ImageEndpoints {
    private ImageEndpoints() {
    }

    static void register(StandInServer server) {
        AtomicInteger count = new AtomicInteger();
        server.on("1.0/image/upload", call -> {
            String type = call.contentType == null ? "" : call.contentType;
            String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
            // ISO-8859-1 keeps one char per byte, so the part's bytes come back unchanged.
            String body = new String(call.body, StandardCharsets.ISO_8859_1);
            for (String part : body.split(Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                if (head < 0 || !part.substring(0, head).contains("name=\"file\"")) continue;
                String name = part.substring(0, head).replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                byte[] file = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                String path = "/images/" + count.incrementAndGet() + "/" + name;
                server.on(path, served -> file);
                return server.url() + path;
            }
            throw new IllegalArgumentException("no part named file");
        });
    }
}
