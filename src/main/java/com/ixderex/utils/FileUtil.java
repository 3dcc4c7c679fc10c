package com.ixderex.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * Characters a file name may not hold; each becomes "_".
     */
    private static final String ILLEGAL_NAME_CHARS = "[\\\\/:*?\"<>|\\r\\n\\t]";

    /**
     * Makes the folder and its parents when they are missing; true when it is a folder afterwards.
     */
    public static boolean createNewDirectory(String path) {
        return !TextUtil.isEmpty(path) && createNewDirectory(new File(path));
    }

    public static boolean createNewDirectory(File dir) {
        if (null == dir) {
            return false;
        }
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Whether the folder can be used, made when it is missing.
     */
    public static boolean checkDir(String path) {
        return createNewDirectory(path);
    }

    public static boolean deleteFile(String path) {
        if (TextUtil.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.delete();
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static boolean delDirectory(String path) {
        if (TextUtil.isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        clearDir(path);
        return dir.delete();
    }

    /**
     * Deletes everything in the folder and keeps the folder.
     */
    public static void clearDir(String path) {
        if (TextUtil.isEmpty(path)) {
            return;
        }
        File[] files = new File(path).listFiles();
        if (null == files) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                delDirectory(file.getAbsolutePath());
            } else {
                file.delete();
            }
        }
    }

    /**
     * Deletes each listed file and its "." + suffix twin (the part still being written).
     */
    public static void clearFiles(List<String> paths, String suffix) {
        if (null == paths) {
            return;
        }
        for (String path : paths) {
            deleteFile(path);
            deleteFile(path + "." + suffix);
        }
    }

    public static String filterFileName(String name) {
        if (null == name) {
            return null;
        }
        return name.replaceAll(ILLEGAL_NAME_CHARS, "_");
    }

    public static long getDirLength(String path) {
        return getDirLength(path, null);
    }

    /**
     * Bytes of the files in the folder, and its subfolders, whose names end with the suffix (all
     * files when it is empty).
     */
    public static long getDirLength(String path, String suffix) {
        long length = 0;
        for (File file : listFiles(path, suffix)) {
            length += file.length();
        }
        return length;
    }

    public static int removeOldFiles(String path, long bytes) {
        return removeOldFiles(path, bytes, null);
    }

    /**
     * Deletes the least recently modified files whose names end with the suffix until at least
     * the given number of bytes is gone; returns how many were deleted.
     */
    public static int removeOldFiles(String path, long bytes, String suffix) {
        List<File> files = listFiles(path, suffix);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long removed = 0;
        int number = 0;
        for (File file : files) {
            if (removed >= bytes) {
                break;
            }
            long length = file.length();
            if (file.delete()) {
                removed += length;
                number++;
            }
        }
        return number;
    }

    /**
     * Copies the stream into the file and closes it; the file's path, or null when nothing could
     * be written.
     */
    public static String writeToFile(InputStream in, String path) throws IOException {
        if (null == in || TextUtil.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        createNewDirectory(file.getParentFile());
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
            return path;
        } catch (IOException e) {
            LogUtil.e(TAG, "writeToFile " + path + " : " + e.getMessage());
            file.delete();
            throw e;
        } finally {
            in.close();
            if (null != out) {
                out.close();
            }
        }
    }

    private static List<File> listFiles(String path, String suffix) {
        List<File> result = new ArrayList<File>();
        if (TextUtil.isEmpty(path)) {
            return result;
        }
        File[] files = new File(path).listFiles();
        if (null == files) {
            return result;
        }
        for (File file : Arrays.asList(files)) {
            if (file.isDirectory()) {
                result.addAll(listFiles(file.getAbsolutePath(), suffix));
            } else if (TextUtil.isEmpty(suffix) || file.getName().endsWith(suffix)) {
                result.add(file);
            }
        }
        return result;
    }
}
