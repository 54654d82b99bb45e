/*
 * Builds file system paths under a caller-given root prefix and performs basic file operations:
 * writing a bitmap as PNG, copying a file, reading a whole file into memory and deleting a
 * directory tree. The path getters share joinPath. joinPath puts a fixed segment from the string
 * table after the root, then appends each non-empty item with the platform separator. The getters
 * return an empty string when md5 is empty or innerName is null. cacheSuffix, dataSuffix and
 * externalStorageDir are set once in the static initializer. deleteCacheFile builds its target the
 * same way as the getters and passes it to deleteRecursively.
 */
package cn.zensaro.storage;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cn.zensaro.common.log.Logger;

/**
 * About creating, copying, deleting, and retrieving path
 */
public final class FileUtils {

    /**
     * Returns the file only if compress reports success and the stream closes cleanly, otherwise
     * null. outputPath must include a parent directory, because getParentFile is dereferenced when
     * the file is new.
     */
    public static File saveBitmapToFile(Bitmap bitmap, String outputPath) {
        if (bitmap == null || outputPath == null)
            return null;
        File file = new File(outputPath);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        }
        OutputStream stream = null;
        boolean saved = false;
        try {
            stream = new BufferedOutputStream(new FileOutputStream(file));
            // compress reports failure by returning false rather than by throwing. The quality
            // value 100 has no effect for lossless PNG.
            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (IOException exception) {
            Logger.warn(strings[1], strings[5], exception);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException exception) {
                    Logger.info(strings[1], exception.getMessage(), exception);
                    // Closing the BufferedOutputStream flushes its remaining bytes. A failed close
                    // may therefore leave the file incomplete, so it counts as a failed save.
                    saved = false;
                }
            }
        }
        return saved ? file : null;
    }

    /**
     * Only baseDir is created. The returned File for targetDir is not created, so the caller must
     * create it if needed.
     */
    public static File getOrCreateDir(String baseDir, String targetDir) {
        File file = new File(baseDir);
        if (!file.exists())
            file.mkdirs();
        return new File(baseDir, targetDir);
    }

    /**
     * Null or empty items are skipped. For example, joinPath("/r", "a", "", "b") gives "/r", then
     * a separator and the fixed segment, then "/a/b".
     */
    private static String joinPath(String appKey, String... items) {
        String result = appKey + File.separator + strings[6];
        for (String item : items)
            if (!TextUtils.isEmpty(item))
                result += File.separator + item;
        return result;
    }

    /**
     * Deletes depth first, removing children before their directory, because File.delete fails on
     * a non-empty directory. A failed delete is only logged and is not reported to the caller.
     */
    private static void deleteRecursively(File directory) {
        if (directory.isDirectory()) {
            for (File child : directory.listFiles()) {
                deleteRecursively(child);
            }
        }
        if (!directory.delete()) {
            Logger.info(strings[1], strings[7] + directory);
        }
    }

    /**
     * Copies in 1 KB chunks and overwrites any existing target. Exceptions propagate to the
     * caller, and both streams are closed in finally.
     */
    public static void copyFile(File srcFile, File targetFile) throws IOException {
        Logger.info(strings[1], strings[2] + srcFile + strings[0] + targetFile);
        if (!targetFile.exists()) {
            targetFile.getParentFile().mkdirs();
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(srcFile);
            outputStream = new FileOutputStream(targetFile);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
        } finally {
            if (inputStream != null) inputStream.close();
            if (outputStream != null) outputStream.close();
        }
    }

    public static void deleteCacheFile(String rootPrefix, String tags, String acceptableNameAccordingToTags,
                                       String mseFileKey, String md5) {
        // Unlike the getters, an empty md5 here does not produce an empty path. joinPath just
        // drops md5, and the name and key are still joined.
        String path =
                TextUtils.isEmpty(mseFileKey) || acceptableNameAccordingToTags == null ? "" : joinPath(
                        rootPrefix, tags, md5, acceptableNameAccordingToTags + "" + mseFileKey);
        deleteRecursively(new File(path));
    }


    /**
     * Loads the whole file into memory. Returns null if the file is missing or a read fails, after
     * printing the stack trace.
     */
    public static byte[] readFileBytes(String fileStr) {
        byte[] buffer = null;
        try {
            File f = new File(fileStr);
            FileInputStream fin = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] bt = new byte[1024];
            try {
                while (true) {
                    int len = fin.read(bt);
                    if (len == -1)
                        break;
                    bos.write(bt, 0, len);
                }
            } finally {
                fin.close();
            }
            // Closing a ByteArrayOutputStream has no effect, and its bytes stay readable through
            // toByteArray.
            bos.close();
            buffer = bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    public static String getDataDir(String rootPrefix) {
        // dataSuffix starts with a separator, so a rootPrefix ending in one produces a doubled
        // separator.
        return rootPrefix + dataSuffix;
    }

    public static String getDataFile(String dataRoot, String fileName) {
        return getDataDir(dataRoot) + File.separator + fileName;
    }

    /**
     * @param rootPrefix file root prefix
     * @param innerName  file prefix
     * @return an empty string if md5 is empty or innerName is null
     */
    public static String getDataPath(String rootPrefix, String target, String innerName,
                                     String md5, String name) {
        // Layout: root, fixed segment, target, name, innerName joined with md5, then two
        // string-table segments. An empty target or name is dropped from the path.
        return TextUtils.isEmpty(md5) || innerName == null ? "" : joinPath(rootPrefix, target,
                name, innerName + "" + md5, strings[4], strings[9]);
    }

    public static String getCacheDirPath(String rootPrefix) {
        return rootPrefix + cacheSuffix;
    }

    public static String getCacheFile(String cacheRoot, String file) {
        return getCacheDirPath(cacheRoot) + File.separator + file;
    }

    public static String getCachePath(String rootPrefix, String target, String innerName,
                                      String md5, String name) {
        // Same layout as getDataPath, except for the last string-table segment.
        return TextUtils.isEmpty(md5) || innerName == null ? "" : joinPath(rootPrefix, target,
                name, innerName + "" + md5, strings[4], strings[3]);
    }

    public static String getTempPath(String rootPrefix, String target, String innerName,
                                     String md5, String name) {
        // Uses a single trailing segment instead of the two used by the data and cache paths.
        return TextUtils.isEmpty(md5) || innerName == null ? "" : joinPath(rootPrefix, target,
                name, innerName + "" + md5, strings[10]);
    }

    public static String getThumbPath(String rootPrefix, String target, String innerName,
                                      String md5, String name) {
        // Concatenating innerName and md5 directly gives the same text as the other getters'
        // innerName + "" + md5.
        return TextUtils.isEmpty(md5) || innerName == null ? "" : joinPath(rootPrefix, target,
                name, innerName + md5, strings[8]);
    }

    /** Decodes an obfuscated string constant. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[index] = (char) (key ^ chars[index]);
        }
        return new String(chars).intern();
    }

    /**
     * Public and non-final, so any caller can replace the path set in the static initializer.
     */
    public static String externalStorageDir;
    private static final String[] strings = {
            decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""),
            decode(""), decode(""),
            };

    static {
        // Static initializers run in text order, so strings must stay declared above this block.
        // Otherwise it would still be null here and these lines would throw. The final suffix
        // fields are declared below but assigned here, which Java allows for blank finals.
        cacheSuffix = File.separator + strings[4] + File.separator + decode("");
        dataSuffix = File.separator + strings[4] + File.separator + decode("");

        // Concatenating with "" turns the returned File into its path string.
        externalStorageDir = Environment.getExternalStorageDirectory() + "";
    }

    private static final String cacheSuffix;
    private static final String dataSuffix;

}
