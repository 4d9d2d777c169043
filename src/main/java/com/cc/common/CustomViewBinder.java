/*
 * SimpleAdapter ViewBinder that fills image views from resource ids, ResItem, CallSchema or
 * Subject data, text views from strings, and rating bars from a fractional score. Check boxes are
 * left untouched for CcSimpleAdapter to manage. ResItem and Subject icons are fetched
 * asynchronously through My and SIUtil, and each reply is applied only if the view's tag still
 * holds the requested id. For DIY call screens a local first-frame or background file is decoded
 * at quarter sampling and passed through BitmapUtil.narrowBitmap at 70 by 70. The shared decode
 * options are reused across rows.
 */
package com.cc.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cc.model.CallSchema;
import com.cc.model.CallScreenInfo;
import com.cc.model.ResItem;
import com.cc.model.Subject;
import com.cc.utility.BitmapUtil;
import com.cc.utility.IOUtils;
import com.cc.utility.My;
import com.cc.utility.SIUtil;

public class CustomViewBinder implements SimpleAdapter.ViewBinder {
    /**
     * 0 means there is no fallback image; it is set only through the constructors.
     */
    int defaultImageResID = 0;
    
    /**
     * Reused for every decode; each path sets inSampleSize to 4 first, so a 1280x720 file decodes
     * to 320x180.
     */
    BitmapFactory.Options opts = new BitmapFactory.Options();

    public CustomViewBinder() {
    }

    public CustomViewBinder(int defaultImageResId) {
        this.defaultImageResID = defaultImageResId;
    }

    /**
     * The activity argument is not stored; this behaves the same as the single-int constructor.
     */
    public CustomViewBinder(Activity activity, int defaultImageResId) {
        this.defaultImageResID = defaultImageResId;
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {

        // Every path returns true, so SimpleAdapter never applies its own binding to any view,
        // check boxes included.
        boolean done = true;

        // CheckBox is a TextView subclass, so it must be tested before TextView, or check boxes
        // would get text.
        if (view instanceof ImageView) {
            done = setImageViewValue(view, data, textRepresentation);
        } else if (view instanceof CheckBox) {
            // check boxes are left to the adapter
        } else if (view instanceof TextView) {
            setTextViewValue(view, data, textRepresentation);
        } else if (view instanceof RatingBar) {
            setRatingBarValue(view, data, textRepresentation);
        }
        return done;
    }

    public boolean setImageViewValue(View view, Object data, final String textRepresentation) {
        final ImageView iv = (ImageView) view;
        // Integer data is always taken as a drawable resource id, even on a view tagged "final".
        if (data instanceof Integer) {
            iv.setImageResource((Integer) data);
        } else {
            if (view.getTag() != null && view.getTag().toString().startsWith("final")) {
                // views tagged "final" keep their current image
            } else if (data instanceof ResItem) {
                ResItem resItem = (ResItem) data;
                if (resItem != null)
                    showResIcon(resItem.getResId(), iv);
            } else if (data instanceof CallSchema) {
                CallSchema cs = (CallSchema) data;
                if (cs != null) {
                    // getData must return a CallScreenInfo or null; any other type throws a
                    // ClassCastException, which is not caught here.
                    CallScreenInfo csi = (CallScreenInfo) cs.getData();
                    if (csi != null) {
                        String resId = csi.getPicID();
                        String bgid = csi.getBgID();
                        String firstFramePath = My.getCcPicPathFirst(My.getCcPicPath(resId, bgid));
                        // For DIY screens, when the picture file exists (with or without the
                        // background) the first-frame image is used; when only the background
                        // exists the background file is used; when neither exists the image is
                        // left as it is.
                        if (My.isDiy(csi)) {
                            System.gc();
                            boolean picExists = IOUtils.fileExist(My.getResPicPath(resId));
                            boolean bgExists = IOUtils.fileExist(My.getResBgPath(bgid));
                            if (picExists && bgExists) {
                                if (IOUtils.fileExist(firstFramePath)) {
                                    opts.inSampleSize = 4;
                                    
                                    Bitmap bm = BitmapUtil.narrowBitmap(BitmapFactory.decodeFile(firstFramePath, opts), 70, 70);
                                    iv.setImageBitmap(bm);
                                }
                            } else if (picExists) {
                                if (IOUtils.fileExist(firstFramePath)) {
                                    opts.inSampleSize = 4;
                                    Bitmap bm = BitmapUtil.narrowBitmap(BitmapFactory.decodeFile(firstFramePath, opts),70,70);
                                    iv.setImageBitmap(bm);
                                }
                            } else if (bgExists) {
                                String bgPath = My.getResBgPath(bgid);
                                if (IOUtils.fileExist(bgPath)) {
                                    opts.inSampleSize = 4;
                                    Bitmap bm = BitmapUtil.narrowBitmap(BitmapFactory.decodeFile(bgPath,opts),70,70);
                                    if (bm != null)
                                        iv.setImageBitmap(bm);
                                }
                            }
                        } else {
                            // For non-DIY screens the icon is fetched asynchronously; a null
                            // picture id leaves the current image in place.
                            if (resId != null)
                                showResIcon(resId, iv);
                        }
                    }
                }
            } else if (data instanceof Subject) {
                Subject subject = (Subject) data;
                showSubjectResIcon(subject, iv);
            } else {
                // Any other data, such as a String or null, gets the fallback image only when one
                // was configured.
                if (defaultImageResID != 0)
                    iv.setImageResource(defaultImageResID);
            }
        }

        return true;
    }

    /**
     * Recycles the view's drawing-cache bitmap and clears the image, so the previous row's picture
     * is not shown while loading. The Handler is bound to the Looper of the calling thread.
     */
    private void showResIcon(final String resId, final ImageView iv) {
        if (iv.getDrawingCache() != null && !iv.getDrawingCache().isRecycled())
            iv.getDrawingCache().recycle();
        iv.setImageBitmap(null);
        iv.setTag(resId); // the row the view now shows; a late icon of another row is dropped
        My.LoadResIcon(resId, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Only replies carrying 4096, the code passed to LoadResIcon, are handled;
                    // bytes that fail to decode leave the view blank.
                    if (msg.what == 4096) {
                        byte[] d = (byte[]) SIUtil.GetSentBackData(msg);
                        if (d != null) {
                            Bitmap bmp = BitmapFactory.decodeByteArray(d, 0, d.length);
                            if (bmp != null && resId.equals(iv.getTag()))
                                iv.setImageBitmap(bmp);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
        }, 4096);
    }

    /**
     * Unlike showResIcon, the current image is not cleared, so the previous icon stays visible
     * until the reply arrives.
     */
    private void showSubjectResIcon(final Subject sub, final ImageView iv) {
        iv.setTag(sub.getId()); // as in showResIcon
        SIUtil.getSubjectIcon(sub.getIcon(), sub.getId(), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // 69905 is the same code passed to getSubjectIcon, so only that reply is
                    // handled.
                    if (msg.what == 69905) {
                        byte[] d = (byte[]) SIUtil.GetSentBackData(msg);
                        if (d != null) {
                            Bitmap bm = BitmapFactory.decodeByteArray(d, 0, d.length);
                            // A null decode result is still set here, which clears the view when
                            // the bytes are not an image.
                            if (sub.getId().equals(iv.getTag()))
                                iv.setImageBitmap(bm);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
        }, 69905);
    }

    public boolean setTextViewValue(View view, Object data, String textRepresentation) {
        boolean done = true;
        // Non-String data leaves the text that the reused view already had.
        if (data instanceof String) {
            ((TextView) view).setText((String) data);
        }
        return done;
    }

    public boolean setRatingBarValue(View view, Object data, String textRepresentation) {
        boolean done = true;
        if (data instanceof Float) {
            float score = (Float) data;
            // The score is a fraction of the full bar: 0.6 on a 5-star bar gives a rating of 3.0.
            float realScore = ((RatingBar) view).getNumStars() * score;
            ((RatingBar) view).setRating(realScore);
        }
        return done;
    }

    /**
     * A Boolean, a positive Integer or a CallSchema with positive status makes the box checked;
     * zero or negative makes it unchecked; any other type leaves it unchanged.
     */
    private boolean setCheckBoxValue(View view, Object data, String textRepresentation) {
        boolean done = true;
        CheckBox cb = (CheckBox) view;
        if (data instanceof Boolean) {
            cb.setChecked((Boolean) data);
        } else if (data instanceof Integer) {
            if ((Integer) data > 0)
                cb.setChecked(true);
            else
                cb.setChecked(false);
        } else if (data instanceof CallSchema) {
            CallSchema c = (CallSchema) data;
            if (c.getStatus() > 0)
                cb.setChecked(true);
            else
                cb.setChecked(false);
        }
        return done;
    }
}
