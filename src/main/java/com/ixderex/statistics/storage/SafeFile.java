/*
 * Wraps a java.io.File and creates it either as a directory tree or as a fresh empty file, trying
 * each operation twice before giving up. Both creation paths share one fallback. If both attempts
 * fail, the path is non-blank and the caller allows it, they ask canRecoverPath for another
 * chance, mark hasRetried and recurse once with retries disabled, restoring the previous file if
 * that also fails. Failures are logged, not thrown, so callers only see a boolean.
 */
package com.ixderex.statistics.storage;

import com.ixderex.android.common.logging.Log;
import com.ixderex.tmead.util.CodecUtil;

import java.io.File;
import java.io.IOException;

/**
 * 文件与目录创建工具
 */
public class SafeFile {

    /**
     * 文件路径
     */
    private File file;

    /**
     * 是否尝试过恢复路径
     */
    private boolean hasRetried = false;

    /**
     * 触发恢复路径的次数
     */
    private int retryCount = 0;

    /**
     * 是否跳过重试
     */
    private boolean skipRetry = false;

    /**
     * @param dirPath 文件路径
     */
    public SafeFile(String dirPath) {
        file = new File(dirPath);
        // A blank path turns off the recovery fallback in both create methods.
        skipRetry = CodecUtil.isBlank(dirPath);
    }

    /**
     * A null File throws NullPointerException at getPath, which is what getParentDir hits when the
     * path has no parent.
     */
    public SafeFile(File dirPath) {
        file = dirPath;
        skipRetry = CodecUtil.isBlank(file.getPath());
    }

    /**
     * @return File
     */
    public File getFile() {
        return file;
    }

    public boolean ensureDirectory() {
        return ensureDirectoryWithRetry(true);
    }

    /**
     * @param allowRetry allowRetry
     */
    public boolean ensureDirectoryWithRetry(boolean allowRetry) {
        boolean result = false;
        // Two attempts. An existing path counts as success whether it is a file or a directory,
        // since only exists() is checked. Otherwise mkdirs is tried and success is judged by
        // exists() afterwards rather than by mkdirs' return value, so a directory created at the
        // same moment by someone else still counts.
        for (int i = 0; i < 2; ++i) {
            try {
                if (file.exists()) {
                    result = true;
                    break;
                } else {
                    file.mkdirs();
                    if (file.exists()) {
                        result = true;
                        break;
                    } else {
                        continue;
                    }
                }
            } catch (Exception e) {
                Log.e("QFile", e);
            }
        }
        // Recovery runs only when both attempts failed, the path is non-blank, the caller allows
        // it, no recovery has switched paths yet and fewer than three have been tried. retryCount
        // rises even when canRecoverPath declines, so it is consulted at most three times per
        // object.
        if (!result && !skipRetry && allowRetry) {
            if (!hasRetried && retryCount < 3) {
                ++retryCount;
                // Saved so the path in use before recovery is put back if the recursive attempt
                // fails.
                File oldFile = file;
                boolean is = canRecoverPath();
                if (is) {
                    hasRetried = true;
                    // Passing false stops the recursive call from starting a second round of
                    // recovery.
                    result = ensureDirectoryWithRetry(false);
                    if (!result) {
                        file = oldFile;
                    }
                }
            }
        }
        return result;
    }

    public boolean createFile() {
        return createFileWithRetry(true);
    }

    /**
     * @param allowRetry allowRetry
     */
    public boolean createFileWithRetry(boolean allowRetry) {
        // An existing directory is not deleted and recreated; the call goes to the directory logic
        // instead.
        if (file.isDirectory()) {
            return ensureDirectoryWithRetry(allowRetry);
        }
        boolean result = false;
        // Each of two rounds deletes an existing file first and creates only if that delete
        // succeeded, so success always means a new empty file. A missing file gets its parent
        // directories made first.
        for (int i = 0; i < 2; ++i) {
            boolean deleteSuccess = false;
            boolean isCreateSuccess = false;
            boolean isFileExists = file.exists();
            Log.i("QFile", "createNewFile isFileExists:" + isFileExists);
            File parentFile = file.getParentFile();
            if (isFileExists) {
                try {
                    // 如果文件已经存在，先尝试删除，删除成功对新创建文件操作才继续进行
                    deleteSuccess = file.delete();
                } catch (Exception e) {
                    Log.e("QFile", e);
                }
            } else {
                deleteSuccess = true;
                if (parentFile != null) {
                    try {
                        // 文件不存在时先创建父目录
                        parentFile.mkdirs();
                    } catch (Exception e) {
                        Log.e("QFile", e);
                    }
                } else {
                    Log.e("QFile", "parentFile is null");
                }
            }
            if (deleteSuccess) {
                try {
                    isCreateSuccess = file.createNewFile();
                } catch (IOException e) {
                    // On failure, probes whether the parent accepts any new file, and logs that
                    // with the file's read and write flags.
                    String createNewFileTest = parentFile == null ? "parentFile is null" : "" + canCreateIn(parentFile.getPath());
                    Log.e("QFile", "createNewFile error! path:" + file.getPath() + " canWrite:" + file.canWrite() + " canRead:" + file.canRead() + " createNewFileTest:" + createNewFileTest);
                    Log.e("QFile", e);
                }
            }
            // createNewFile returns false if the file appeared in between; the next round then
            // deletes it and tries again.
            if (isCreateSuccess) {
                result = true;
                break;
            } else {
                continue;
            }
        }
        // Same recovery gating as ensureDirectoryWithRetry.
        if (!result && !skipRetry && allowRetry) {
            if (!hasRetried && retryCount < 3) {
                ++retryCount;
                File oldFile = file;
                boolean is = canRecoverPath();
                if (is) {
                    hasRetried = true;
                    result = createFileWithRetry(false);
                    if (!result) {
                        file = oldFile;
                    }
                }
            }
        }
        return result;
    }

    /**
     * @param targetDir targetDir
     * @return true 如果能创建
     */
    private boolean canCreateIn(String targetDir) {
        boolean result = false;
        // Uses a fixed temporary name. If a file of that name already exists, createNewFile
        // returns false, so the probe reports false, and that existing file is then deleted.
        File file = new File(targetDir + "/" + "createNewFileTest.tmp");
        try {
            result = file.createNewFile();
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            result = false;
            Log.e("QFile", e);
        }
        return result;
    }

    /**
     * @return true 如果能恢复路径
     */
    private boolean canRecoverPath() {
        // Returns false, so the recovery branches count the attempt in retryCount but never
        // recurse.
        return false;
    }

    /**
     * Checks if a file exists.
     */
    public boolean exists() {

        return file.exists();
    }

    /**
     * Deletes a file.
     */
    public boolean delete() {

        return file.delete();
    }

    /**
     * @param target 目标文件
     * @return 成功返回
     */
    public boolean moveTo(SafeFile target) {
        boolean result = false;
        if (target != null) {
            // Creates the target's parent without recovery and ignores that result; the outcome is
            // renameTo's alone, and a null target gives false.
            target.getParentDir().ensureDirectoryWithRetry(false);
            result = file.renameTo(target.getFile());
        }
        return result;
    }

    public SafeFile getParentDir() {
        // The parent wrapper starts with its own fresh retry state.
        return new SafeFile(file.getParentFile());
    }

    @Override
    public String toString() {
        return file.toString();
    }

}
