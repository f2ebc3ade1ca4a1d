/*
 * Stand-in for the request-queue library that app/net drives (not served by any registry here):
 * a disk cache, one file per key in its folder, dropping the oldest files past its size.
 */
package e.a.a.q;

import e.a.a.b;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class c_2 implements b {

    private final File root;
    private final int maxBytes;

    public c_2(File root, int maxBytes) {
        this.root = root;
        this.maxBytes = maxBytes;
    }

    @Override
    public synchronized void a() {
        if (!root.exists()) {
            root.mkdirs();
        }
    }

    private File fileFor(String key) {
        return new File(root, Integer.toHexString(key.hashCode()) + "_" + Integer.toHexString(key.length()));
    }

    @Override
    public synchronized b.a a(String key) {
        // Keys equal in hash and length share a file here; Volley compares the key stored in it.
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            b.a entry = new b.a();
            entry.d = in.readLong();
            entry.e = in.readLong();
            entry.f = new HashMap<>();
            for (int i = in.readInt(); i > 0; i--) {
                entry.f.put(in.readUTF(), in.readUTF());
            }
            entry.a = new byte[in.readInt()];
            in.readFully(entry.a);
            return entry;
        } catch (IOException e) {
            file.delete();
            return null;
        }
    }

    @Override
    public synchronized void a(String key, b.a entry) {
        a();
        Map<String, String> headers = entry.f != null ? entry.f : new HashMap<String, String>();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(fileFor(key)))) {
            out.writeLong(entry.d);
            out.writeLong(entry.e);
            out.writeInt(headers.size());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                out.writeUTF(header.getKey());
                out.writeUTF(header.getValue());
            }
            out.writeInt(entry.a.length);
            out.write(entry.a);
        } catch (IOException e) {
            fileFor(key).delete();
        }
        prune();
    }

    /**
     * Prunes after writing by modification time, so reads never refresh age; Volley prunes first,
     * in access order.
     */
    private void prune() {
        File[] files = root.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, (x, y) -> Long.compare(x.lastModified(), y.lastModified()));
        for (int i = 0; i < files.length && total > maxBytes; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
