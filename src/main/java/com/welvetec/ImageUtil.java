/*
 * Helpers for getting, resizing, Base64-encoding and saving pictures. Picking and cropping start
 * other activities, whose results come back to the calling Activity under a request code. The
 * path, thumbnail and save helpers go through the ContentResolver and MediaStore. The decode
 * helpers retry with larger sample sizes after failures, and the save helpers take their directory
 * from App.getInstance().getFilePath().
 */
package com.welvetec;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.zendenor.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;

public class ImageUtil {

    /**
     * Scales by the larger of the two ratios so both sides end up at least 160 px, the shorter one
     * landing on 160 with the aspect ratio kept. For 320x640, xScale 0.5 beats 0.25, giving
     * 160x320; for 80x100, xScale 2.0 beats 1.6, giving 160x200, so small images are enlarged.
     */
    public static Bitmap getLocalBitmap(Bitmap bmp) {
        int target = 160;
        float xScale = target / (float) bmp.getWidth();
        float yScale = target / (float) bmp.getHeight();
        int w_new = 0;// 初始化
        int h_new = 0;
        // 选择适当的系数   保证图片的宽高达到指定的来，不产生缓冲地带
        if (xScale > yScale) {
            w_new = (int) (bmp.getWidth() * xScale);
            h_new = (int) (bmp.getHeight() * xScale);
        } else if (xScale <= yScale) {
            w_new = (int) (bmp.getWidth() * yScale);
            h_new = (int) (bmp.getHeight() * yScale);
        }
        return Bitmap.createScaledBitmap(bmp, w_new, h_new, true);
    }

    /**
     * 图库，获取图片
     *
     * @param act
     */
    public static void pickAPicture(Activity act) {
        Intent intent_gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The chosen image arrives in the Activity's onActivityResult under request code 2009,
        // Config.RQ_PICK_A_PICTURE.
        act.startActivityForResult(intent_gallery, Config.RQ_PICK_A_PICTURE);
    }

    /**
     * bitmap to string
     *
     * @param bmp
     * @return
     */
    public static String bmp2EncodedString(Bitmap bmp) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores the quality 70; encodeBase64 without the
        // chunk flag adds no line breaks, so the result is one unbroken Base64 string.
        bmp.compress(Bitmap.CompressFormat.PNG, 70, stream);
        byte[] origBytes = stream.toByteArray();
        byte[] encodedBytes = Base64.encodeBase64(origBytes);
        return new String(encodedBytes);
    }

    /**
     * bitmap to string
     *
     * @param bmp
     * @return
     */
    public static String bmp2EncodedStringChat(Bitmap bmp) {
        String encodedString = "";
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 50, stream);
            byte[] origBytes = stream.toByteArray();
            byte[] encodedBytes = Base64.encodeBase64(origBytes);
            encodedString = new String(encodedBytes);
        } catch (Exception e) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 40, stream);
            byte[] origBytes = stream.toByteArray();
            byte[] encodedBytes = Base64.encodeBase64(origBytes);
            encodedString = new String(encodedBytes);
        }
        return encodedString;
    }

    /**
     * 裁剪照片
     *
     * @param act
     * @param file
     */
    public static void doCropPhoto(Activity act, File file, int w, int h, int RQ_CROP_PIC) {
        try {
            // 启动gallery去剪辑这个照片
            Intent intent = getCropImageIntent(Uri.fromFile(file), w, h);
            act.startActivityForResult(intent, RQ_CROP_PIC);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Intent getCropImageIntent(Uri photoUri, int w, int h) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(photoUri, "image/*");
        intent.putExtra("crop", "true");
        // Equal aspect and output values ask for exactly w by h pixels, e.g. 300 and 300
        // (Config.WIDTH and HEIGHT) for a square 300x300 crop; return-data asks for the cropped
        // bitmap inside the result Intent.
        intent.putExtra("aspectX", w);
        intent.putExtra("aspectY", h);
        intent.putExtra("outputX", w);
        intent.putExtra("outputY", h);
        intent.putExtra("return-data", true);
        return intent;
    }


    public static String getPath(Activity act, Uri uri) {
        // Below API 11 the Uri path is returned as is; from Honeycomb on, the MediaStore DATA
        // column, which holds a file system path, is read instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            return uri.getPath();
        String[] projection = {MediaStore.Images.Media.DATA};
        // managedQuery ties the cursor to the Activity's lifecycle, so it is not closed here. The
        // Uri must match at least one row, because reading a column from an empty cursor throws.
        Cursor cursor = act.managedQuery(uri, projection, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * 根据文件路径建Bitmap
     *
     * @param context
     * @param headFile
     * @return
     */
    public static Bitmap getBitmap(Context context, File headFile) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        // RGB_565 uses 2 bytes per pixel, and sample size 2 halves each side. A 4000x3000 file
        // decodes to 2000x1500, about 6,000,000 bytes; the retry at 4 gives 1000x750, about
        // 1,500,000 bytes. A fresh 5 MB scratch buffer is allocated on every call.
        options.inTempStorage = new byte[5 * 1024 * 1024];
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // decodeFile closes the file it opens; running out of memory retries with a larger sample.
        try {
            options.inSampleSize = 2;
            bitmap = BitmapFactory.decodeFile(headFile.getPath(), options);
        } catch (Exception | OutOfMemoryError e) {
            options.inSampleSize = 4;
            try {
                bitmap = BitmapFactory.decodeFile(headFile.getPath(), options);
            } catch (Exception exc) {
            }
        }
        return bitmap;
    }

    /**
     * 根据文件路径建立Bitmap用来处理图片，如果需要压缩可方法出错什么的调用
     *
     * @param context
     * @param headFile
     * @return
     */
    public static Bitmap getBitmapR(Context context, File headFile) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inTempStorage = new byte[5 * 1024 * 1024];
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // Same setup as getBitmap but with a third attempt: the sample size goes 2, then 4, then 6
        // as each decode throws or runs out of memory.
        options.inSampleSize = 2;
        // As in getBitmap: the file is closed after each decode, and running out of memory retries.
        try {
            bitmap = BitmapFactory.decodeFile(headFile.getPath(), options);
        } catch (Exception | OutOfMemoryError e) {
            options.inSampleSize = 4;
            try {
                bitmap = BitmapFactory.decodeFile(headFile.getPath(), options);
            } catch (Exception | OutOfMemoryError e1) {
                options.inSampleSize = 6;
                try {
                    bitmap = BitmapFactory.decodeFile(headFile.getPath(), options);
                } catch (Exception e2) {

                }
            }
        }
        return bitmap;
    }


    public static Bitmap getThumbnail(Context context, Uri originalUri) {
        Bitmap bitmap = null;
        ContentResolver cr = context.getContentResolver();
        // Reads the row's _ID and asks MediaStore for the MICRO_KIND thumbnail of that image id;
        // returns null when the query yields no cursor or no rows.
        Cursor cursor = cr.query(originalUri, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                long thumbNailsId = cursor.getLong(cursor.getColumnIndex("_ID"));
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, thumbNailsId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
            }
        }
        return bitmap;
    }

    /**
     * 使用照相机拍照后需要把图片保存起来
     *
     * @param context
     * @param theBmp
     * @param recycle 是否需要回收
     */
    public static String saveCamera(Context context, Bitmap theBmp, boolean recycle) {
        byte[] data = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The JPEG bytes are captured before the optional recycle, so the caller's bitmap can
            // be freed here. If compress throws, the bitmap is recycled whatever recycle says, and
            // data stays null.
            theBmp.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            data = bytes.toByteArray();
            bytes.close();
            if (recycle) {
                theBmp.recycle();
            }
        } catch (Exception e) {
            if (theBmp != null) {
                theBmp.recycle();
            }
        }
        // hh is the 12-hour hour with no AM/PM marker, and seconds are the finest field. So
        // 2:05:09 in the afternoon and 2:05:09 in the morning both give hour field 02, and names
        // have one-second resolution.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat(
                "yyyyMMddhh.mm.ss");
        String filename = timeStampFormat.format(new Date());
        filename = filename + ".jpg";
        String title = filename;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
        values.put("mime_type", "image/jpeg");
        // The upload folder under App's file path is created if missing; the MediaStore row
        // inserted next carries the full file path in its DATA column.
        String directory = App.getInstance().getFilePath();
        String fi = directory + "/upload";
        File file = new File(fi);
        if (!file.exists()) {
            file.mkdirs();
        }
        String filepath = directory + "/upload/" + filename;
        values.put(MediaStore.Images.Media.DATA, filepath);
        // The bytes are written through the Uri that insert returns, not through a stream on
        // filepath. Any failure in that write, including data being null after a failed compress,
        // is dropped, and filepath is returned either way.
        Uri imgUri = context.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try {
            OutputStream filoutputStream = context.getContentResolver()
                    .openOutputStream(imgUri);
            filoutputStream.write(data);
            filoutputStream.flush();
            filoutputStream.close();
        } catch (Exception e) {
        }
        System.gc();
        return filepath;
    }

    /**
     * Same flow as saveCamera, but with JPEG quality 70 and the file placed directly in App's file
     * path, with no upload subfolder, which this method does not create.
     */
    public static String saveCameraI(Context context, Bitmap theBmp, boolean recycle) {
        byte[] data = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            theBmp.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
            data = bytes.toByteArray();
            bytes.close();
            if (recycle) {
                theBmp.recycle();
            }
        } catch (Exception e) {
            if (theBmp != null) {
                theBmp.recycle();
            }
        }
        SimpleDateFormat timeStampFormat = new SimpleDateFormat(
                "yyyyMMddhh.mm.ss");
        String filename = timeStampFormat.format(new Date());
        filename = filename + ".jpg";
        String title = filename;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
        values.put("mime_type", "image/jpeg");
        String directory = App.getInstance().getFilePath();
        String filepath = directory + "/" + filename;
        values.put(MediaStore.Images.Media.DATA, filepath);
        Uri imgUri = context.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try {
            OutputStream filoutputStream = context.getContentResolver()
                    .openOutputStream(imgUri);
            filoutputStream.write(data);
            filoutputStream.flush();
            filoutputStream.close();
        } catch (Exception e) {
        }
        System.gc();
        return filepath;
    }


}
