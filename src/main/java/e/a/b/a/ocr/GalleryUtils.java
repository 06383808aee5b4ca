/*
 * Queries MediaStore for JPEG and PNG images, newest-modified first, and groups their paths by
 * parent folder. The map also holds one entry, keyed by the localized all-photos string, that
 * lists every image found on disk. dpToPx converts density-independent pixels to pixels using the
 * system display density.
 */
package e.a.b.a.ocr;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.MediaStore;

import app.logging.AppLogger;

import com.lanlevio.translator.home.freetext.speech.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GalleryUtils {
    public static int dpToPx(float dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel. For example, 10 dp at density
        // 2.625 gives 26.25 + 0.5 = 26.75, which casts to 26.
        return (int)(dp * density + 0.5F);
    }

    @Nullable
    public static HashMap<String, ArrayList<String>> getImageFolders(@NotNull Context context) {
        Cursor cursor = null;
        try {
            // Media.DATA
            String [] projection = new String[]{"_data"};
            String[]  mimeTypes = new String[]{"image/jpeg", "image/png"};

            // The two placeholders bind in order to the two entries of mimeTypes, so either type
            // matches.
            String selection = MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?";

            cursor =
                    context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection, selection, mimeTypes, MediaStore.Images.Media.DATE_MODIFIED + " desc ");


            // The all-photos list is put in the map before the loop and filled through the same
            // reference. Each existing image therefore lands in it as well as in its folder's
            // list.
            HashMap<String, ArrayList<String>> hashMap = new HashMap();
            ArrayList<String> arrayList = new ArrayList();
            String all = context.getString(R.string.all_photos);
            hashMap.put(all, arrayList);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex("_data"));
                    File imageFile = new File(path);

                    // Rows whose file no longer exists are left out of every list, including all
                    // photos.
                    if (imageFile.exists()) {
                        File file = imageFile.getParentFile();
                        if (file != null) {
                            String parentPath = file.getAbsolutePath();
                            if (parentPath != null) {
                                //获取父亲所在文件夹
                                if (hashMap.get(parentPath) == null) {
                                    //判断hashMap有没有这个文件夹
                                    hashMap.put(parentPath, new ArrayList());
                                }
                                ArrayList<String> list = hashMap.get(parentPath);
                                if (list != null) {
                                    list.add(path);
                                }
                            }
                        }
                        arrayList.add(path);
                    }
                }

            }
            return hashMap;
        } catch (Exception e) {
            AppLogger.logException(e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
