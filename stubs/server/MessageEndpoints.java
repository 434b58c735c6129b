// Part of the server stand-in (StandInServer): push messages marked read (per user, by token), and
// a document the pages link to (a two-page PDF).
package server;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class MessageEndpoints {
    private MessageEndpoints() {
    }

    static void register(StandInServer server) {
        Set<String> read = ConcurrentHashMap.newKeySet();
        // Answers the id of the message now read.
        server.on("1.0/message/read", call -> {
            String id = call.params.getString("messageId");
            if (id == null || call.params.getString("messageType") == null) return null;
            read.add(call.token + "/" + call.params.getString("messageType") + "/" + id);
            return id;
        });
        server.on("/files/manual.pdf", call -> pdf(2));
    }

    private static byte[] pdf(int pages) {
        StringBuilder kids = new StringBuilder();
        StringBuilder objects = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
            objects.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >> endobj\n");
        }
        return ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids [" + kids
                + "] /Count " + pages + " >> endobj\n" + objects + "trailer << /Root 1 0 R >>\n%%EOF\n")
                .getBytes(StandardCharsets.ISO_8859_1);
    }
}
