/*
 * Binds rows of a file list. Image views are first reset to the folder icon, then replaced either
 * by a resource id or, for a FileItem whose type is not 1, by a thumbnail decoded from its path at
 * quarter sampling and passed through BitmapUtil.narrowBitmap at 70 by 70. Text views take a
 * String, or an Integer used as a string resource id. setViewValue always returns true, so
 * SimpleAdapter's own binding is skipped.
 */
package com.cc.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cc.model.FileItem;
import com.cc.utility.BitmapUtil;

public class FileBinder implements SimpleAdapter.ViewBinder {
    private final String TAG = "--->";
    private int folderResourceId;
    
    /**
     * Shared across rows; setImageValue sets inSampleSize to 4 before each decode.
     */
    BitmapFactory.Options opts = new BitmapFactory.Options();
    public FileBinder(int folderResId) {
        this.folderResourceId = folderResId;
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        if (view instanceof ImageView) {
            this.setImageValue(view, data);
        } else if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (data instanceof String) {
                tv.setText((String) data);
            } else if (data instanceof Integer) {
                // setText(int) looks up a string resource, so the Integer must be a resource id;
                // it is not shown as a number.
                tv.setText((Integer) data);
            }
        }
        return true;
    }

    private void setImageValue(View view, Object data) {
        ImageView iv = (ImageView) view;
        // The folder icon is applied first, so a reused view does not keep another row's thumbnail
        // when the item is type 1 or is not a FileItem.
        if (folderResourceId > 0) {
            iv.destroyDrawingCache();
            iv.setImageResource(folderResourceId);
        }
        if (data instanceof Integer) {
            iv.setImageResource((Integer) data);
        } else {
            FileItem fileItem = null;
            if (data instanceof FileItem) {
                fileItem = (FileItem) data;
            }
            if (fileItem != null && fileItem.getType() != 1) {
                
                // At a sample size of 4, a 4000x3000 photo decodes to 1000x750 before being
                // narrowed to 70 by 70.
                opts.inSampleSize = 4;
                Bitmap bmp = BitmapFactory.decodeFile(fileItem.getFilePath(),opts);
                Bitmap bm = BitmapUtil.narrowBitmap(bmp,70,70);
                // When narrowBitmap returns null, the folder icon set above stays in place.
                if (bm!=null) {
                    iv.setImageBitmap(bm);
                    Log.e(TAG,"fileName="+fileItem.getFileName()+"newBitmap.width="+bm.getWidth()+"   newBitmap.height="+bm.getHeight());
                }
                // Requests a collection after each thumbnail decode.
                System.gc();
            }
        }
    }

}
