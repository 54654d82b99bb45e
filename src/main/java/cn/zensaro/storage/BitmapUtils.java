/*
 * Decodes image files at a reduced resolution and writes bitmaps out as PNG files in a
 * subdirectory of a caller-given base directory, with the subdirectory name taken from the class's
 * string table. decodeSampledBitmap reads only the image bounds first, passes them to
 * calculateInSampleSize to pick a sample factor, and then does the real decode.
 * decodeAndSaveBitmap chains that decode with a write and recycles the bitmap afterwards. Every
 * write goes through writeBitmap, which returns the absolute path, or null on failure.
 * decodeSampledBitmap and the write methods are synchronized on the class object, so their calls
 * from different threads run one at a time.
 */
package cn.zensaro.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import cn.zensaro.common.log.Logger;

public final class BitmapUtils {

    /**
     * The target edge is reqWidth multiplied by scale inside calculateInSampleSize. The caller's
     * options object is changed: inJustDecodeBounds is set true, its out fields are filled, and it
     * is left in that state. Returns null when the file cannot be decoded.
     */
    public static synchronized Bitmap decodeSampledBitmap(final String file, BitmapFactory.Options options,
                                                          final int reqWidth, final float scale) {
        /** preprocess the sample size **/
        if (options == null) {
            // Without an options object the bounds pass could not report the original size.
            options = new BitmapFactory.Options();
        }
        /**
         * Returning null from a BitmapFactory method will only happen if the
         * image file doesn't exist or is otherwise not decodable, so please
         * make sure that file passed in is valid and is an image.
         * if inJustDecodeBounds set to true, it will return a null.
         */
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and allocates
        // no pixel memory.
        BitmapFactory.decodeFile(file, options);

        /** really load the image **/
        BitmapFactory.Options realOp = new BitmapFactory.Options();
        realOp.inSampleSize = calculateInSampleSize(options, scale, reqWidth);
        realOp.outWidth = options.outWidth;
        realOp.outHeight = options.outHeight;
        realOp.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file, realOp);
    }


    /**
     * Differs from saveBitmapToCache and saveBitmapToFiles only in which string-table entry is
     * used as the subdirectory name.
     */
    public static synchronized String saveBitmap( String saveDir, Bitmap bitmap, String fileName) {
        return writeBitmap( saveDir, bitmap, strings[0], fileName);
    }

    public static synchronized String saveBitmapToCache( String saveDir, Bitmap bitmap, String fileName) {
        return writeBitmap(saveDir, bitmap, strings[8], fileName);
    }


    /**
     * Returns null when bitmap is null or an IOException is thrown. Otherwise it returns the
     * absolute path of the written file.
     */
    private static synchronized String writeBitmap( String saveDir, Bitmap bitmap, String dirName,
                                                    String fileName) {
        String btpPath = null;
        FileOutputStream fOut = null;
        if (bitmap != null) {
            try {
                // The parts are joined by plain concatenation with no separator added, so saveDir
                // and dirName must carry their own separators.
                File dir = new File(saveDir + "" + dirName);
                if (!dir.exists())
                    dir.mkdirs();
                // fileName is appended directly to the directory's absolute path. It needs a
                // leading separator, or it merges into the directory name.
                File f = new File(dir.getAbsoluteFile() + "" + fileName);
                // Returns false when the file already exists. The FileOutputStream below then
                // truncates and overwrites it.
                f.createNewFile();
                fOut = new FileOutputStream(f);
                /** compress the bitmap. */
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, fOut);
                fOut.flush();
                // The path is recorded only after compress and flush finish without an exception.
                btpPath = f.getAbsolutePath();
            } catch (final FileNotFoundException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            } finally {
                // Closing in finally releases the file descriptor on both the success and the
                // failure path.
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return btpPath;
    }

    /**
     * Uses a fixed required width of 150, scaled by scale. saveDirName becomes the base directory,
     * and the subdirectory comes from saveBitmapToFiles. Returns null if either the decode or the
     * write fails.
     */
    public static String decodeAndSaveBitmap(final String file, BitmapFactory.Options options, float scale,
                                             String saveFileName, String saveDirName) {
        String savePath = null;
        Bitmap retBitmap = decodeSampledBitmap(file, options, 150, scale);
        if (retBitmap != null) {
            savePath = saveBitmapToFiles(saveDirName, retBitmap, saveFileName);
            // The bitmap's pixel memory is freed right after the write, which is why only the path
            // is returned and the bitmap is not.
            retBitmap.recycle();
        }

        return savePath;
    }

    private static synchronized String saveBitmapToFiles( String saveDir,
                                                          Bitmap bitmap, String fileName) {
        return writeBitmap( saveDir, bitmap, strings[7], fileName);

    }

    /**
     * 计算原始图片和目标图片大小的比值，也就是样本大小
     *
     * @param options The options, retrieved using decodeBounds=true.
     * @param scale 缩放 比例
     * @param size 目标图片的大小
     */
    public static int calculateInSampleSize( BitmapFactory.Options options, float scale, int size) {
        // Example: size 150 and scale 1 give targetSize 150 and targetSquare 22500.
        Logger.info(strings[5], strings[4] + scale + strings[1] + size);

        //目标图片的大小
        int targetSize = (int) (size * scale);
        //目标图片的像素
        int targetSquare = (int) Math.pow(targetSize, 2);

        final double originWidth = options.outWidth;
        final double originHeight = options.outHeight;

        /** 如果指定了图片的 pixel 大小 **/
        int resultSample1 = targetSquare == -1 ? 1 : (int) Math.ceil(Math.sqrt((originWidth * originHeight) / targetSquare));
        // The edge-based factor is the smaller whole ratio of the two edges. For 4000x3000 that is
        // min(26, 20) = 20.
        int resultSample2 = targetSize == -1 ? 128 : (int) Math.min(Math.floor(originWidth / targetSize), Math.floor(originHeight / targetSize));

        int inSampleSize;
        // For ordinary positive targets this keeps the larger of the two factors. In the 4000x3000
        // example, 20 < 24 so 24 is chosen, which keeps the decoded area at or below targetSquare.
        if (resultSample2 < resultSample1) {
            inSampleSize = resultSample1;
        } else {
            if (targetSquare == -1 && targetSize == -1) {
                inSampleSize = 1;
            } else if (targetSize == -1) {
                inSampleSize = resultSample1;
            } else
                inSampleSize = resultSample2;
        }

        // Factors up to 8 are rounded up to the next power of two: 3 becomes 4 and 5 becomes 8. A
        // 600x400 image gives max(4, 2) = 4, which stays 4. A factor of 0 or less, as from a 0x0
        // bounds result, leaves the loop unrun and yields 1.
        if (inSampleSize <= 8) {
            int result = 1;
            while (result < inSampleSize) {
                result <<= 1;
            }
            inSampleSize = result;
        } else {
            // Factors above 8 are rounded up to a multiple of 8: 20 becomes 24, and 24 stays 24.
            inSampleSize = ((inSampleSize + 7) / 8) * 8;
        }
        Logger.info(strings[5], strings[2] + options.outWidth + strings[6] + options.outHeight);
        Logger.info(strings[5], strings[3] + inSampleSize);
        return inSampleSize;
    }

    /** Decodes an obfuscated string constant. */
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys, chosen by its position modulo 5, so the
        // keys repeat every five characters. Interning lets equal results share one instance.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 25;
                    break;
            }
            chars[index] = (char) (key ^ chars[index]);
        }
        return new String(chars).intern();
    }


    /**
     * Filled once at class initialization. Callers use entries by index, so the order of the
     * entries must be kept.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""),
            };
}
