/*
 * SimpleAdapter ViewBinder that sets image views from a resource id or else the fallback image,
 * text views from strings, and rating bars from a fractional score. Check boxes are left to
 * CcSimpleAdapter. setViewValue always returns true, so SimpleAdapter never binds any view itself.
 */
package com.cc.common;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cc.model.Music;
import com.dalvolia.R;

public class RingViewBinder implements SimpleAdapter.ViewBinder {
    /**
     * 0 means there is no fallback image.
     */
    int defaultImageResID = 0;


    public RingViewBinder() {
    }

    public RingViewBinder(int defaultImageResId) {
        this.defaultImageResID = defaultImageResId;
    }

    /**
     * The activity argument is not stored.
     */
    public RingViewBinder(Activity activity, int defaultImageResId) {
        this.defaultImageResID = defaultImageResId;
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {

        boolean done = true;

        // CheckBox is tested before TextView because it is a TextView subclass.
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
        // An Integer is applied as a drawable id even when the view is tagged "final".
        if (data instanceof Integer) {
            iv.setImageResource((Integer) data);
        } else {
            if (view.getTag() != null && view.getTag().toString().startsWith("final")) {
                // views tagged "final" keep their current image
            } else {
                // Any other data gets the fallback image, or keeps the current one when the
                // fallback is 0.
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
        // The score is a fraction: 0.8 on a 5-star bar gives a rating of 4.0.
        if (data instanceof Float) {
            float score = (Float) data;
            float realScore = ((RatingBar) view).getNumStars() * score;
            ((RatingBar) view).setRating(realScore);
        }
        return done;
    }

    /**
     * A Boolean or a positive Integer sets the checked state; for Music it only logs the box and
     * the position tag stored by CcSimpleAdapter, leaving the checked state unchanged.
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
        } else if (data instanceof Music) {
            Music m = (Music) data;
            Log.e("RingViewBinder--->", "cb=" + cb+"   position="+cb.getTag(R.id.key_tag_mycc_position));
            
        }
        return done;
    }
}
