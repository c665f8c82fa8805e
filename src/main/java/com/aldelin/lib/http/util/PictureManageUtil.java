/*
 * Shrinks photo files before upload. Each source is decoded at a reduced sample size aimed near
 * 800×800 and turned upright from its EXIF orientation. It is then re-encoded as JPEG, lowering
 * quality until it is about 200 KB, and written under a cache folder. Both public entry points
 * take the same path: getCompressBm, then getCameraPhotoOrientation, then saveImages, which calls
 * rotateBitmap and compressBitmapToFile. A file already present at the target path is reused
 * without decoding again, so the cache folder acts as a memo keyed by the source path.
 */
package com.aldelin.lib.http.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.aldelin.lib.http.body.PostKeyFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：图片处理相关类库
 */
public class PictureManageUtil {
    /**
     * Compared with the byte length divided by 1024 in integer arithmetic, so any encoding under
     * 201 × 1024 = 205824 bytes counts as small enough.
     */
    private static final int maxSize = 200;//KB

    /**
     * Only steers the sample size; the decoded bitmap is not scaled to exactly these bounds.
     */
    private static final int reqWidth = 800;

    private static final int reqHeight = 800;

    /**
     * Compresses each file into tempFilePath under the same name, in a folder that repeats the
     * source's folder path; a null path returns the input
     * list unchanged. Files that fail to decode or throw are left out of the result, so the result
     * may be shorter than the input.
     */
    public static List<File> compressCustomFiles(List<File> fileList, String tempFilePath) {
        if (tempFilePath == null) {
            return fileList;
        }
        List<File> resultList = new ArrayList<>();
        if (fileList != null && fileList.size() > 0) {
            for (File file : fileList) {
                String fileName = file.getName();
                // Kept under the source's own folder path, so photos of the same name in two
                // folders get two compressed files.
                File compressFile = new File(new File(tempFilePath, file.getAbsoluteFile().getParent()), fileName);
                //已经存在，直接返回
                if (compressFile.exists() && compressFile.isFile()) {
                    resultList.add(compressFile);
                    continue;
                }
                String filePath = file.getPath();
                try {
                    // Returns null when the file cannot be decoded; that entry is then skipped and
                    // nothing is written for it.
                    Bitmap bm = getCompressBm(filePath);
                    if (bm == null) {
                        continue;
                    }
                    // Orientation is read from the source path, because the decoded bitmap carries
                    // no EXIF data.
                    saveImages(compressFile, bm, getCameraPhotoOrientation(filePath));
                    // saveImages already recycles the bitmap it rotated. With a zero rotation
                    // Bitmap.createBitmap may hand back this same object, so the check avoids a
                    // second recycle.
                    if (!bm.isRecycled()) bm.recycle();
                    resultList.add(compressFile);
                } catch (Exception e) {
                    LogUtil.getInstance().e(e);
                    // A file left empty or partial would be taken for a compressed result later.
                    compressFile.delete();
                }
            }
        }
        return resultList;
    }

    /**
     * 把压缩后的图片保存到本地
     *
     * @param fileList
     * @param tempFilePath
     */
    public static List<PostKeyFile> compressFiles(List<PostKeyFile> fileList, String tempFilePath) {
        if (tempFilePath == null) {
            return fileList;
        }
        List<PostKeyFile> resultList = new ArrayList<>();
        if (fileList != null && fileList.size() > 0) {
            for (PostKeyFile pkfile : fileList) {
                String fileName = pkfile.file.getName();
                File compressFile = new File(new File(tempFilePath, pkfile.file.getAbsoluteFile().getParent()), fileName);
                //已经存在，直接返回
                if (compressFile.exists() && compressFile.isFile()) {
                    // A null tempFilePath returns the input list itself, so callers comparing list
                    // sizes see no failures in that case.
                    pkfile.file = compressFile;
                    resultList.add(pkfile);
                    continue;
                }
                String filePath = pkfile.file.getPath();
                try {
                    Bitmap bm = getCompressBm(filePath);
                    if (bm == null) {
                        continue;
                    }
                    saveImages(compressFile, bm, getCameraPhotoOrientation(filePath));
                    if (!bm.isRecycled()) bm.recycle();
                    pkfile.file = compressFile;
                    resultList.add(pkfile);
                } catch (Exception e) {
                    LogUtil.getInstance().e(e);
                    // A file left empty or partial would be taken for a compressed result later.
                    compressFile.delete();
                }
            }
        }
        return resultList;
    }

    /**
     * Each call writes exactly one file, replacing any file already at that path.
     */
    private static void saveImages(File compressFile, Bitmap bm, int orientation) throws IOException {
        File parentFile = compressFile.getParentFile();
        // With no parent folder nothing is written and the method returns without an exception.
        if (parentFile == null) {
            LogUtil.getInstance().e("获取的图片路径有误");
            return;
        }
        if (!parentFile.exists() || !parentFile.isDirectory()) {
            // Creates the folder chain that mirrors the source's absolute folder under the cache
            // root.
            parentFile.mkdirs();
        }
        if (compressFile.exists()) {
            compressFile.delete();
        }
        // The file exists, still empty, from here until encoding finishes; if anything throws, the
        // callers delete it.
        compressFile.createNewFile();
        // Rotation happens before encoding, so the saved JPEG is already upright and needs no
        // orientation tag.
        bm = rotateBitmap(bm, orientation);
        compressBitmapToFile(bm, compressFile, maxSize);
        bm.recycle();
    }

    /**
     * 把图片压缩到自定义大小
     *
     * @param bmp
     * @param file
     * @param sizeParam KB
     */
    private static void compressBitmapToFile(Bitmap bmp, File file, int sizeParam) throws IOException {
        // Encodes into memory first, so the file is written once at the chosen quality.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
        // Quality drops in steps of 10 and stops at 10, so there are at most nine re-encodes. For
        // example, 100 gives 450 KB, 90 gives 300 KB and 80 gives 190 KB, which is kept. At
        // quality 10 the result is written even if it is still too large.
        while (baos.toByteArray().length / 1024 > sizeParam && options > 10) {
            options -= 10;
            baos.reset();//清除baos//
            bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }
        // The stream is closed even when the write fails; the IOException still reaches the
        // caller.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(baos.toByteArray());
            fos.flush();
        }
    }

    /**
     * Rotating by 90 or 270 swaps width and height in the result, and filtering smooths the
     * resampled pixels. A rotation of 0 gives an identity matrix.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int rotate) {
        if (bitmap == null)
            return null;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(rotate);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    /**
     * Maps only the three pure-rotation EXIF values to degrees. Normal, mirrored or missing tags
     * give 0, and so does any read failure, since the exception is only printed.
     */
    private static int getCameraPhotoOrientation(String imagePath) {
        int rotate = 0;
        try {
            File imageFile = new File(imagePath);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return rotate;
    }

    /**
     * The first decode only fills outWidth and outHeight. For an undecodable file they stay
     * negative, the sample size stays 1, and the second decode returns null.
     */
    private static Bitmap getCompressBm(String filePath) throws OutOfMemoryError {
        //第一次解析将inJustDecodeBounds设置为true,来获取图片大小
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        //调用上面定义的方法计算inSampleSize值
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Stream-based twin of getCompressBm. The stream stays null when getFileInputStream rejects
     * the path or throws.
     */
    private static Bitmap getCompressBmForStream(String filePath) throws OutOfMemoryError {
        BufferedInputStream fileInputStream = null;
        try {
            fileInputStream = getFileInputStream(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        //第一次解析将inJustDecodeBounds设置为true,来获取图片大小
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(fileInputStream, null, options);
        //调用上面定义的方法计算inSampleSize值
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeStream(fileInputStream, null, options);
    }

    // 计算在缩放前后的比例（缩放倍数）
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        //源图片的高度和宽度
        final int height = options.outHeight;
        // Example: for a 3000×4000 photo, heightRatio is round(4000/800) = 5 and widthRatio is
        // round(3000/800) = round(3.75) = 4. The larger value, 5, is chosen, and the decoder may
        // round it down to a power of two.
        final int width = options.outWidth;
        int inSampleSize = 1;
        //如果源图片的宽和高，其中一个值大于需要的宽和高
        if (height > reqHeight || width > reqWidth) {
            //求出源图片的宽度和需求宽度的比例和高度的比例
            //取比例值中较大的那个
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            // Rounding to the nearest value means a side up to just under 1.5 times the bound
            // gives a ratio of 1. For example, a 1000×900 image stays at full size.
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio >= widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * 获取文件的输入流
     *
     * @param imagePath
     * @return 文件不存在或不是绝对路径时返回null
     * @throws IOException
     */
    private static BufferedInputStream getFileInputStream(String imagePath) throws IOException {
        // Only an absolute path to an existing file opens a stream; a relative path returns null
        // even if the file exists.
        File file = new File(imagePath);
        BufferedInputStream in = null;
        //判读文件是否存在
        if (file.isAbsolute() && file.exists()) {
            in = new BufferedInputStream(new FileInputStream(imagePath));
        }
        return in;
    }
}
