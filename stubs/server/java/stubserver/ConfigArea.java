package stubserver;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * The config download: the index (APP_DOWNLOAD_A_<version>.txt) lists every file under
 * data/config; each file is served with the server's own URL filled in for ${BASE}, and its
 * checksum is the MD5 of what is served.
 */
class ConfigArea {

    private final StubServer server;

    ConfigArea(StubServer server) {
        this.server = server;
        server.route("/APP_DOWNLOAD_A_", req -> StubServer.Reply.text("text/plain", index()));
        server.route("/config/", req -> {
            String name = req.path.substring("/config/".length());
            boolean checksum = name.endsWith("/checksum");
            String id = checksum ? name.substring(0, name.length() - "/checksum".length()) : name;
            String content = content(id);
            if (content == null) {
                return StubServer.Reply.notFound();
            }
            return StubServer.Reply.text("text/plain", checksum ? md5(content) : content);
        });
    }

    private File dir() {
        return new File(server.dataDir, "config");
    }

    String index() {
        StringBuilder sb = new StringBuilder("[");
        String[] names = dir().list();
        Arrays.sort(names);
        for (String file : names) {
            String id = file.replace(".json", "");
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append("{\"DOWNLOAD_ID\":\"").append(id).append("\",\"DOWNLOAD_NAME\":\"").append(id)
                    .append("\",\"DOWNLOAD_URL\":\"").append(server.getBaseUrl()).append("config/").append(id)
                    .append("\",\"DOWNLOAD_CHECKSUM_URL\":\"").append(server.getBaseUrl()).append("config/").append(id)
                    .append("/checksum\"}");
        }
        return sb.append(']').toString();
    }

    String content(String id) throws Exception {
        File f = new File(dir(), id + ".json");
        if (!f.isFile()) {
            return null;
        }
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("${BASE}", server.getBaseUrl());
    }

    static String md5(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }
}
