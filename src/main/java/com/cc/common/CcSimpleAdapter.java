/*
 * Extends SimpleAdapter so that each row's check box shows the status of the CallSchema or Music
 * object stored under the first "from" key. getView lets the superclass bind the row first. When
 * the MyCcParamter names a check box id other than -1, it detaches the listener, tags the box with
 * the row position and row view, and sets the checked state from status > 0. It then reattaches
 * the listener held by MyCcParamter. Any exception in this step is printed, and the row bound by
 * the superclass is still returned.
 */
package com.cc.common;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;

import com.cc.model.CallSchema;
import com.cc.model.Music;
import com.dalvolia.R;

import java.util.List;
import java.util.Map;

public class CcSimpleAdapter extends SimpleAdapter {
	private MyCcParamter mcp;
	private List<? extends Map<String, ?>> data;
	private String[] from;

	public CcSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, MyCcParamter mcp) {
		super(context, data, resource, from, to);
		this.mcp = mcp;
		this.data = data;
		this.from = from;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		try {
			// -1 is the MyCcParamter default and means there is no box to manage; a null mcp also
			// leaves the row exactly as the superclass bound it.
			if (mcp != null && mcp.getOnCheckedChangeId()!=-1 ) {
				CheckBox cb = (CheckBox) v.findViewById(mcp.getOnCheckedChangeId());
				if (cb != null && mcp != null) {
					// detach the listener so restoring the checked state does not fire it
					cb.setOnCheckedChangeListener(null);
					// These tags tell the listener which position and row view the box belongs to
					// right now, because convertView may have been reused from another position.
					cb.setTag(R.id.key_tag_mycc_position, Integer.valueOf(position));
					cb.setTag(R.id.key_tag_mycc_view, v);

					// Only from[0] is read; for any other item type setChecked is not called, so
					// the box keeps whatever state the reused view had.
					Object item = data.get(position).get(from[0]);
					if (item instanceof CallSchema) {
						CallSchema cs = (CallSchema) item;
						// Status 0 or below gives unchecked; for example status 2 gives checked
						// and status 0 gives unchecked.
						cb.setChecked(cs.getStatus() > 0 ? true : false);
						Log.e("CcSimpleAdapter--->position=" + position, "checked=" + (cs.getStatus() > 0 ? true : false) + "  name=" + mcp.getName());
					} else if (item instanceof Music) {
						Music m = (Music) item;
						cb.setChecked(m != null && m.getStatus() > 0 ? true : false);
						Log.e("CcSimpleAdapter--->position=" + position, "checked=" + (m.getStatus() > 0) + "   name=" + mcp.getName());
					}
					cb.setOnCheckedChangeListener(mcp.getOnCheckedChangeListener());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}
}
