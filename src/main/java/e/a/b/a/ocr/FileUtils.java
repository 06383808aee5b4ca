/*
 * Deletes the direct entries of a directory one by one, logging each path. File.delete fails on a
 * non-empty subdirectory, so only plain files and empty subfolders are removed.
 */
package e.a.b.a.ocr;

import app.logging.AppLogger;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public final class FileUtils {
    /**
     * 清空文件夹
     */
    public static void clearFilesInDir(@Nullable File dir) {
        AppLogger.logDebugTagged("FileUtils",
                "clearFilesInDir: " + (dir == null? null: dir.getPath()));
        if (dir == null|| !dir.isDirectory()) {
            return;
        }

        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error, not only on a non-directory.
        if (files == null) {
            return;
        }

        for (int i =0 ;i< files.length;i++) {
            delete(files[i]);
        }

    }

    // 删除文件
    public static boolean delete(@Nullable File file) {
        AppLogger.logDebugTagged("FileUtils",
                "delete: " + (file == null? null: file.getPath()));
        return file != null ? file.delete() : false;
    }
}
