/*
 * Opens its own connection to a stream link asking for ICY metadata and pulls the StreamTitle from
 * the first metadata block. The icy-metaint header says how many audio bytes precede that block;
 * the block's first byte times 16 gives its length, and the title is matched in it as UTF-8. A
 * missing header, an empty title or any read failure yields null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a stream's ICY metadata.
 */
public class StreamMetadata {

    /**
     * Non-greedy, so the title ends at the first quote followed by a semicolon:
     * StreamTitle='Song'; gives Song.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    /**
     * What the stream says it plays.
     */
    public static class Info {

        public final String title;

        Info(String title) {
            this.title = title;
        }
    }

    /**
     * Asks the link for metadata, skips the first icy-metaint audio bytes and reads the block after
     * them.
     *
     * @return the stream's title, or null when it sends none or cannot be read
     */
    public static Info read(String link) {
        try {
            URLConnection connection = new URL(link).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            // Opened first so the stream is closed on every path, also when it sends no metadata.
            try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
                int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
                if (metaInt <= 0) {
                    return null;
                }
                // readFully blocks until all skipped bytes arrive and throws at an early end,
                // which lands in the catch below.
                in.readFully(new byte[metaInt]);
                // The length byte counts 16-byte units: 2 means a 32-byte block, and 0 gives an
                // empty block with no title.
                byte[] block = new byte[in.readUnsignedByte() * 16];
                in.readFully(block);
                Matcher matcher = STREAM_TITLE.matcher(new String(block, StandardCharsets.UTF_8));
                if (matcher.find() && !matcher.group(1).isEmpty()) {
                    return new Info(matcher.group(1));
                }
            }
        } catch (IOException e) {
            LogUtils.logD("StreamMetadata", "no metadata: " + e);
        }
        return null;
    }
}
