// Stand-in for the IronSource SDK's (not served) storage helper: writes and reads whole files.
package com.ironsource.sdk.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class IronSourceStorageUtils {

    /** Writes content to path, replacing the file; returns 1 once it is written. */
    public static int saveFile(byte[] content, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(content);
        }
        return 1;
    }

    public static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
