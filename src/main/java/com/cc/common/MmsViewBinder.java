/*
 * SimpleAdapter ViewBinder that sets image views from a resource id or a ResItem icon, text views
 * from strings, and rating bars from a fractional score, and hides every check box. ResItem icons
 * are fetched through My.LoadResIcon, and the decoded reply is written straight into the view that
 * requested it, with no tag check. Other image data gets the fallback resource when one is set.
 * setViewValue always returns true, so SimpleAdapter performs no default binding.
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

import com.cc.model.ResItem;
import com.cc.utility.My;
import com.cc.utility.SIUtil;

public class MmsViewBinder implements SimpleAdapter.ViewBinder {
    /**
     * 0 means there is no fallback image.
     */
    int defaultImageResID = 0;


    public MmsViewBinder() {
    }

    public MmsViewBinder(int defaultImageResId) {
        this.defaultImageResID = defaultImageResId;
    }

    /**
     * The activity argument is not stored.
     */
    public MmsViewBinder(Activity activity, int defaultImageResId) {
        this.defaultImageResID = defaultImageResId;
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {

        boolean done = true;

        // CheckBox must be tested before TextView because it is a TextView subclass.
        if (view instanceof ImageView) {
            done = setImageViewValue(view, data, textRepresentation);
        } else if (view instanceof CheckBox) {
            done = setCheckBoxValue(view, data, textRepresentation);
        } else if (view instanceof TextView) {
            setTextViewValue(view, data, textRepresentation);
        } else if (view instanceof RatingBar) {
            setRatingBarValue(view, data, textRepresentation);
        }
        return done;
    }

    public boolean setImageViewValue(View view, Object data, final String textRepresentation) {
        final ImageView iv = (ImageView) view;
        // Integer data is always used as a drawable resource id, even on views tagged "final".
        if (data instanceof Integer) {
            iv.setImageResource((Integer) data);
        } else {
            if (view.getTag() != null && view.getTag().toString().startsWith("final")) {
                // views tagged "final" keep their current image
            } else if (data instanceof ResItem) {
                ResItem resItem = (ResItem) data;
                if (resItem != null)
                    showResIcon(resItem.getResId(), iv);
            } else {
                // Reached for non-ResItem data such as a String or null.
                if (defaultImageResID != 0)
                    iv.setImageResource(defaultImageResID);
            }
        }

        return true;
    }

    public boolean setTextViewValue(View view, Object data, String textRepresentation) {
        boolean done = true;
        if (data instanceof String) {
            ((TextView) view).setText((String) data);
        }
        return done;
    }

    public boolean setRatingBarValue(View view, Object data, String textRepresentation) {
        boolean done = true;
        // The score is a fraction: 0.5 on a 4-star bar gives a rating of 2.0.
        if (data instanceof Float) {
            float score = (Float) data;
            float realScore = ((RatingBar) view).getNumStars() * score;
            ((RatingBar) view).setRating(realScore);
        }
        return done;
    }

    private boolean setCheckBoxValue(View view, Object data, String textRepresentation) {
        boolean done = true;
        // Nothing in this binder makes the box visible again, so it stays hidden on every row,
        // including reused views.
        view.setVisibility(View.GONE);
        return done;
    }

    /**
     * The Handler is bound to the calling thread's Looper; the current image is neither cleared
     * nor tagged before the request.
     */
    private void showResIcon(String resId, final ImageView iv) {
        My.LoadResIcon(resId, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // 4096 matches the code passed to LoadResIcon; a null decode result clears the
                    // image.
                    if (msg.what == 4096) {
                        byte[] d = (byte[]) SIUtil.GetSentBackData(msg);
                        if (d != null) {
                            Bitmap bm = BitmapFactory.decodeByteArray(d, 0, d.length);
                            iv.setImageBitmap(bm);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
        }, 4096);
    }
}
