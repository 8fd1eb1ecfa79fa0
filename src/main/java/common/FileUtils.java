/*
 * File-system helpers that create the directories for a path and delete a file tree recursively.
 */
package common;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    // With isFile the parent directory is created, otherwise file itself.
    public static boolean createFolders(File file, boolean isFile) {
        File dir = isFile ? file.getParentFile() : file;
        if (dir == null) return true;
        // Succeeds if the directory exists or gets made. The final isDirectory covers the
        // directory appearing between the checks.
        return dir.isDirectory() || dir.mkdirs() || dir.isDirectory();
    }

    // Deletes a file, or a folder with all it holds.
    public static void delete(File file) {
        // listFiles is null for a plain file, so only directories recurse. All delete results are
        // ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
