/*
 * Static file-system helpers: make a directory tree, delete the plain files in one folder, create
 * an empty marker file, and append UTF-8 lines to a log.
 */
package com.iflytek.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class FileMethods {

    // 目录不存在则创建（含上级目录）
    public static void createDirectory(String path) {
        new File(path).mkdirs();
    }

    // 删除目录下的文件，保留目录本身
    public static void deleteFiles(String path) {
        File[] files = new File(path).listFiles();
        // listFiles gives null when the path is not a readable directory, so such a path does
        // nothing.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Subdirectories and everything inside them are left in place.
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    // 创建空文件作为flag，已存在不算错
    public static void createFile(String path) throws IOException {
        new File(path).createNewFile();
    }

    // 追加一行到日志文件，logPath 为 null 时不写
    public static void writeToFile(String logPath, String content) throws IOException {
        if (logPath == null) {
            return;
        }
        // CREATE with APPEND makes the log on the first call and adds to its end after that, one
        // line per call.
        Files.write(Paths.get(logPath), (content + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
