/*
 * Stand-in for FileUtil of the maker's basic library, which may not be used here: only the
 * members that this project calls, written from its callers.
 */
package com.ai.ipu.basic.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class FileUtil {

    /**
     * The file at path; its missing parent folders are created, the file itself never is.
     */
    public static File getFile(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file;
    }

    /**
     * Writes content as UTF-8 text, appended to the file or in its place.
     */
    public static void writeFile(String content, String path, boolean append) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(getFile(path), append),
            StandardCharsets.UTF_8)) {
            writer.write(content);
        }
    }

    public static void writeFile(String content, String path) throws IOException {
        writeFile(content, path, false);
    }
}
