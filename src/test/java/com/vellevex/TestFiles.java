/*
 * Static helpers shared by the task tests: write creates any missing parent folders of a nested
 * path before writing, and read decodes the whole file as UTF-8 in one pass.
 */
package com.vellevex;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.nio.file.Files;

/** Writes and reads the UTF-8 files of a test's temp folder. */
public final class TestFiles {

    private TestFiles() {
    }

    public static void write(File dir, String path, String content) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(UTF_8));
    }

    public static String read(File dir, String path) throws Exception {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), UTF_8);
    }
}
