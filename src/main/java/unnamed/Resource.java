/*
 * Loads a numbered binary resource and, for text, splits it into lines. loadResource reads
 * /R<id>.b from the classpath and drops its first two bytes. The constructor passes the result to
 * parseLines, which cuts it at control bytes into the lines array. isLoaded reports whether any
 * data came back, and getLine returns null when no lines were built.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Resource {

    public Resource(SubwayScramble midlet, int text) {
        data = loadResource(text);
        if (data != null)
            parseLines();
    }

    private void parseLines() {
        int len = data.length;
        lines = null;
        count = 0;
        boolean flag = true;
        for (int i = 0; i < len; i++)
            if (data[i] < ' ') {
                data[i] = 0;
                flag = true;
            } else
            if (flag) {
                flag = false;
                count++;
            }

        lines = new String[count];
        int j = 0;
        flag = true;
        // The second pass uses the same test as the first, so j never goes past count.
        for (int i2 = 0; i2 < len; i2++)
            if (data[i2] < ' ') {
                flag = true;
            } else
            if (flag) {
                flag = false;
                int l = i2;
                // This moves i2 to the end of the run; the outer loop's increment then steps past
                // the separator. The String uses the platform's default encoding.
                for (; i2 < len && data[i2] >= ' '; i2++);
                lines[j] = new String(data, l, i2 - l);
                j++;
            }

    }

    public final boolean isLoaded() {
        return data != null;
    }

    public final String getLine(int i) {
        if (lines == null) {
            return null;
        }
        return lines[i];
    }

    public static byte[] loadResource(int resId) {
        byte bytes[] = null;
        StringBuffer resName = new StringBuffer("/R").append(resId).append(".b");
        InputStream resStream;
        // Runtime's class only serves as an anchor for getResourceAsStream; the leading slash
        // makes the path absolute.
        resStream = Runtime.getRuntime().getClass()
                .getResourceAsStream(resName.toString());
        if (resStream != null) {
            DataInputStream creader;
            int size = 0;
            // count the bytes first, then reopen the resource and read it in one go
            while (true) {
                try {
                    int ich = resStream.read();
                    if (ich >= 0) {
                        size++;
                        continue;
                    }
                } catch (IOException ioe) {
                    // a read error ends the counting like the end of the stream
                }
                try {
                    resStream.close();
                    bytes = new byte[size];
                    resStream =
                        Runtime.getRuntime().getClass().getResourceAsStream(resName.toString());
                    creader = new DataInputStream(resStream);
                    creader.readFully(bytes);
                    creader.close();
                    break;
                } catch (IOException ioe) {
                    // If the reopen or the read fails, the method returns null; a missing resource
                    // also gives null.
                    return null;
                }
            }
        }
        byte resBytes[];
        if (bytes != null) {
            // Removes the first two bytes; for example, a 10-byte resource gives 8 bytes.
            resBytes = new byte[bytes.length - 2];
            for (int i = 0; i < resBytes.length; i++)
                resBytes[i] = bytes[i + 2];
        } else {
            resBytes = null;
        }
        return resBytes;
    }

    public String lines[];
    public int count;
    public byte data[];
}
