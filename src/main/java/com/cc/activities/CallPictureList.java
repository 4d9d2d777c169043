/*
 * Shows a paged, searchable list of picture resources and opens a preview of the one tapped.
 * create fills the shared SearchResCondition sc (page 1, 50 per page, param "fid,cid") and calls
 * search, which sends a clone of sc to My.LoadSearchResource; the reply comes back through the
 * handler to executeMessage, which fills dataList behind the SimpleAdapter. The radio buttons, the
 * search box, the refresh menu item and scrolling all change sc and call search again. Category
 * choice happens in Category, started for result, with the chosen path kept in fid, fids and
 * categories.
 */
package com.cc.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cc.Configs;
import com.cc.common.CustomViewBinder;
import com.cc.model.PagedData;
import com.cc.model.ResItem;
import com.cc.model.ResultData;
import com.cc.model.SearchResCondition;
import com.cc.utility.My;
import com.cc.utility.SIUtil;
import com.dalvolia.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Description:  Call picture list view
 *
 */

public class CallPictureList extends Cc {


    /**
     * Rows behind the adapter, each map keyed by the entries of from; the adapter is built on this
     * same list, so it is cleared and appended in place and never replaced.
     */
    List<Map<String, Object>> dataList = null;
    /**
     * The single search condition that every handler edits; search hands LoadSearchResource
     * sc.clone() rather than sc itself.
     */
    private final SearchResCondition sc = new SearchResCondition();
    /**
     * Last page of search results
     */
    PagedData<ResItem> allData = new PagedData<ResItem>();
    /**
     * Category Data ID tree Selected
     */
    String fid = "0";
    /**
     * Show method "0", "1" or "2" picked by the radio buttons; checkCidRadio parses it as a child
     * index of radioGroup, so it must be an int in that range.
     */
    String cid = "0";
    /**
     * Intent action this screen was started with; "ACTION_DIY_PREVIEW" selects search type "6" and
     * DiyPreview, and the value is passed on when an item is opened.
     */
    String actionFrom = "";

    /**
     * Category names by category ID
     */
    HashMap<String, String> categories;
    /**
     * IDs of the categories along the picked category path
     */
    ArrayList<String> fids;

    /**
     * Search box; tw, attached in initViews, restarts the search when it is cleared.
     */
    EditText searchInput = null;

    /**
     * what code that tags search replies, so executeMessage can tell them from other messages.
     */
    private static final int msg_type = 20481;
    TextView logoBarStatusText;
    ImageView searchButton;

    /**
     * List adapter
     */
    SimpleAdapter sa;
    /**
     * List showing dataList; this activity is its click, long-click and scroll listener.
     */
    ListView lv;
    /**
     * Navigation selector radio buttons
     */
    RadioGroup radioGroup;
    /**
     * Check for "no more", in order to give the user tips only once
     * at the end of the inside list.
     */
    boolean isNoticedEOF = false;
    /**
     * ListView data for each data and control binding
     */
    String[] from = new String[]{"common_listitem_image", "common_listitem_text", "common_listitem_remarks", "common_listitem_ratingbar"};
    /**
     * Views bound to the keys in {@link #from}
     */
    int[] to = new int[]{R.id.common_listitem_image, R.id.common_listitem_text,
            R.id.common_listitem_remarks, R.id.common_listitem_ratingbar
    };
    /**
     * Whether a search is in progress
     */
    boolean isLoadingDataList;

    /**
     * Layout set as this screen's content view.
     */
    protected int getContentView() {

        return R.layout.callpicturelist;
    }

    /**
     * dataList is created before the adapter because the adapter binds to it; views that might be
     * missing from the layout are null-checked before listeners are set.
     */
    protected void initViews() throws Throwable {
        showProgressDialog(null);

        if (progressBar == null) {
            progressBar = (ProgressBar) findViewById(R.id.common_listview_progressbar_ProcessBar);
        }
        searchInput = (EditText) findViewById(R.id.logobar_SearchInput);
        searchInput.addTextChangedListener(tw);

        dataList = new ArrayList<Map<String, Object>>();
        sa = new SimpleAdapter(Configs.getContext(), dataList,
                R.layout.common_listitem, from, to);
        // Binder built with a default picture drawable and used for the row keys in from.
        SimpleAdapter.ViewBinder vb = new CustomViewBinder(R.drawable.ic_picture_default);
        sa.setViewBinder(vb);
        lv = (ListView) findViewById(R.id.common_listview_progressbar_ContentList);
        if (lv != null) {
            lv.setOnItemClickListener(this);
            lv.setOnItemLongClickListener(this);
            lv.setOnScrollListener(this);
        }
        if (sa != null && lv != null) {
            lv.setAdapter(sa);
        }

        radioGroup = (RadioGroup) findViewById(R.id.common_list_navigatebar_NavigateSelector);
        radioGroup.setOnCheckedChangeListener(this);

        searchButton = (ImageView) findViewById(R.id.logobar_SearchButton);
        if (searchButton != null) {
            searchButton.setOnClickListener(this);
        }
        logoBarStatusText = (TextView) findViewById(R.id.common_logobar_status_text);
        logoBarStatusText.setText("CC炫图 - 来去电动画");
    }

    /**
     * Sets up the first search: search type "3", or "6" when opened for a DIY preview, with param
     * "0,0" from the initial fid and cid.
     */
    protected void create() throws Throwable {
        actionFrom = getIntent().getAction();
        sc.setPageNo(1);
        sc.setPageSize(50);
        sc.setSearchType("3");
        if (actionFrom.equals("ACTION_DIY_PREVIEW")) {
            sc.setSearchType("6");
        }
        sc.setParam(fid + "," + cid);
        sc.setKeyWord("");
        // Neither reload nor clear, so the first page is appended to the still empty list.
        search(false, false);
    }

    protected void createInBackground() throws Throwable {
    }

    protected void executeLocalMessage(String type, Serializable value) {
    }

    /**
     * Handles search replies: a reply with data replaces allData and adds rows, and a reply
     * without data shows a network message.
     */
    protected void executeMessage(Message msg) throws Throwable {
        super.executeMessage(msg);
        if (msg != null) {

            if (msg.what == msg_type) {
                ResultData rd = (ResultData) SIUtil.GetSentBackData(msg);
                if (rd != null && rd.getData() != null) {
                    PagedData<ResItem> d = (PagedData<ResItem>) rd.getData();
                    if (d != null && d.getData().size() == 0) {
                        showProcessBar(false);
                    }
                    // OnScroll reads allData's page info to decide whether more pages remain.
                    allData = d;
                    // Keeps sc on the page the reply reports, so the next scroll asks for the page
                    // after it.
                    sc.setPageNo(d.getPageInfo().getPno());
                    List<Object[]> items = new ArrayList<Object[]>();
                    for (ResItem item : d.getData()) {
                        //Assuming full download is 5000
                        float dl = Float.parseFloat(item.getDownload());
                        // Columns follow from: the item itself, title, download remark, and
                        // download count over 5000 as the rating, e.g. "2500" gives 0.5. A
                        // download value that is not numeric makes Float.parseFloat throw
                        // NumberFormatException.
                        items.add(new Object[]{item, item.getTitle(), "下载量：" + item.getDownload(), dl / 5000});
                    }

                    // A reload or a changed condition replaces the rows; otherwise the page is
                    // appended to those already shown.
                    if ((rd.isReload() || rd.isClear()) && dataList != null) {
                        dataList.clear();
                        sa.notifyDataSetChanged();
                    }
                    My.AppendSimpleAdapterData(dataList, from, items);
                    sa.notifyDataSetChanged();
                    isLoadingDataList = false;
                    showProcessBar(false);
                } else {
                    toastNetwork();
                    showProcessBar(false);
                    isLoadingDataList = false;
                    if (allData != null)
                        sc.setPageNo(allData.getPageInfo().getPno());
                }
            }
        }
    }

    /**
     * Both branches restart at page 1 with reload; only the keyword differs, trimmed text or ""
     * for blank input.
     */
    protected void OnClick(View v) throws Throwable {
        if (v.getId() == R.id.logobar_SearchButton) {
            EditText et = (EditText) findViewById(R.id.logobar_SearchInput);
            if (et != null) {
                String searchContent = et.getText().toString();
                if (searchContent == null || searchContent.trim().length() <= 0) {
                    sc.setPageNo(1);
                    sc.setKeyWord("");
                    search(true, false);
                } else {
                    sc.setPageNo(1);
                    sc.setKeyWord(searchContent.trim());
                    search(true, false);
                }
            }
        }
    }

    /**
     * The from[0] column holds the ResItem itself; it goes into the shared bundle as "RESITEM"
     * before the preview screen matching actionFrom is opened.
     */
    protected void OnItemClick(AdapterView<?> parent, View view, int position,
                               long id) throws Throwable {
        ResItem resItem = (ResItem) dataList.get(position).get(
                from[0]);
        if (resItem == null) {
            logd("CallPictureList->OnItemClick : resItem is null");
        } else {
            getBundle().putSerializable("RESITEM", resItem);
            if (actionFrom.equals("ACTION_DIY_PREVIEW")) {
                gotoActivity(actionFrom, DiyPreview.class);
            } else {
                gotoActivity(actionFrom, Preview.class);
            }
        }
    }

    /**
     * Long presses are not consumed.
     */
    protected boolean OnItemLongClick(AdapterView<?> parent, View view,
                                      int position, long id) throws Throwable {

        return false;
    }

    protected void OnCheckedChanged(RadioGroup group, int checkedId)
            throws Throwable {
        // The first three buttons set cid to 0, 1 or 2 and search with clear, so paging restarts
        // at 1 and the list is replaced.
        if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Latest) {
            cid = "0";
            sc.setParam(fid + "," + cid);
            search(false, true);

        } else if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Order) {
            cid = "1";
            sc.setParam(fid + "," + cid);
            search(false, true);

        } else if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Recommend) {
            cid = "2";
            sc.setParam(fid + "," + cid);
            search(false, true);

        } else if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Categoru) {
            // Passes the current category state so the picker can continue from it; the answer
            // arrives in OnActivityResult under request code 1.
            Bundle bd = new Bundle();
            bd.putInt("CATEGORY_PICK_TYPE", Category.TYPE_CALLPICTUER_LIST);
            bd.putString("CATEGORY_PICK_ID", fid);
            bd.putStringArrayList("CATEGORY_PICK_CATEGORY_IDS", fids);
            bd.putString("CATEGORY_PICK_SHOW_METHOD", cid);
            bd.putSerializable("CATEGORY_EXPLORED", categories);
            goToActivityForResult("ACTION_PICK", Category.class, bd, 1);
        } else if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Back) {
            logd(getClass().getName()
                    + " -> onCheckedChanged : common_menu_picturelist_Refresh Checked");
            // With no category path, Back leaves the screen.
            if (fids == null || fids.size() == 0)
                finish();
            else {
                if (fids != null && fids.size() > 0) {
                    // Steps up the path: if fid is not the last entry it moves there, otherwise
                    // the last entry is dropped. E.g. fids [A,B], fid B: fids becomes [A] and fid
                    // A; Back again empties fids, fid becomes "0" and the screen finishes.
                    if (!fid.equals(fids.get(fids.size() - 1))) {
                        fid = fids.get(fids.size() - 1);
                    } else {
                        fids.remove(fids.size() - 1);
                        if (fids.size() > 0) {
                            fid = fids.get(fids.size() - 1);
                        } else {
                            fid = "0";
                        }
                    }

                    checkCidRadio(cid);
                    if (fids.size() == 0) {
                        finish();
                    } else {
                        // Name of the new category, or "" when it is unknown, wrapped in
                        // parentheses for the title.
                        String fnameString = getCategoryName(fid);
                        if (fnameString != null && fnameString.trim().length() > 0)
                            fnameString = " (" + fnameString.trim() + ")";

                        sc.setParam(fid + "," + cid);
                        logoBarStatusText.setText(getResources().getString(
                                R.string.app_name)
                                + getResources().getString(
                                R.string.Title_CallIOPic)
                                + " "
                                + fnameString);
                        search(false, true);
                    }
                } else {
                    if (My.getPhoneUtils().isNetworkAvailable()) {
                        sc.setPageNo(1);
                        search(true, false);
                    } else
                        toastNetwork();
                }
            }
        }
    }

    /**
     * Loads the next page when the list is scrolled to its end.
     */
    protected void OnScroll(AbsListView view, int firstVisibleItem,
                            int visibleItemCount, int totalItemCount) {

        // firstVisibleItem 0 means the list is at its top, so nothing is loaded.
        if (firstVisibleItem == 0) {
            // Nothing to load while the list is at its top
        } else {
            if (allData != null && sc != null) {
                // While a search is in flight no further page is requested, which stops one scroll
                // from asking for the same page twice.
                if (!isLoadingDataList) {
                    // Last row is on screen, e.g. 50 rows, first visible 42, 8 visible: 50 <= 50.
                    if (totalItemCount <= (firstVisibleItem + visibleItemCount)) {
                        // On the last page the end notice is shown once; isNoticedEOF is reset
                        // when the user scrolls away from the bottom.
                        if (allData.getPageInfo().getPno() >= allData.getPageInfo().getPages()) {
                            if (!isNoticedEOF) {
                                isNoticedEOF = true;
                                My.Toast("已到尽头！");
                            }
                            // No more;
                        } else {
                            // Next page, appended since neither reload nor clear is set.
                            sc.setPageNo(sc.getPageNo() + 1);
                            search(false, false);
                        }
                    } else {
                        isNoticedEOF = false;
                    }
                }
            }
        }
    }

    protected void OnScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Takes the picker's answer: the path and category names always replace the stored ones, and
     * fid, cid and the search param change only when an ID is returned.
     */
    protected void OnActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == 1 && data != null) {
            // get Category ID, name;
            String fidString = data.getStringExtra("CATEGORY_PICK_RESULT_CATEGORY_ID");
            String fnameString = data.getStringExtra("CATEGORY_PICK_RESULT_CATEGORY_NAME");
            String cidString = data.getStringExtra("CATEGORY_PICK_SHOW_METHOD");
            categories = (HashMap<String, String>) data.getSerializableExtra("CATEGORY_EXPLORED");
            fids = data.getStringArrayListExtra("CATEGORY_PICK_CATEGORY_IDS");
            if (fnameString != null && fnameString.trim().length() > 0)
                fnameString = "(" + fnameString + ")";
            logoBarStatusText.setText(getResources().getString(
                    R.string.app_name)
                    + getResources().getString(
                    R.string.Title_CallIOPic)
                    + " "
                    + fnameString);
            if (fidString != null) {
                fid = fidString;
                cid = cidString;
                sc.setParam(fid + "," + cid);
                // Checks the radio button for the returned show method.
                checkCidRadio(cidString);
            }
        }
    }

    /**
     * Search parameters : --1. reload; --2. clear;
     *
     * @param reload whether the list is reloaded
     * @param clear  whether the search condition has changed
     */
    private void search(boolean reload, boolean clear) {
        // isLoadingDataList is set before the request so OnScroll waits for the reply;
        // executeMessage clears it on success and failure.
        showProcessBar(true);
        isLoadingDataList = true;
        if (clear)
            sc.setPageNo(1);
        // The flags travel with the request; executeMessage reads them back from the reply's
        // ResultData to decide between replacing and appending.
        ResultData rd = new ResultData(reload, clear);
        My.LoadSearchResource(sc.clone(), rd,
                getHandler(), msg_type);
    }

    /**
     * Adds the refresh item to the options menu
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item id 31 is handled in onMenuItemSelected.
        menu.add(0, 31, 2, "刷新列表").setIcon(R.drawable.ic_refresh_);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        System.out.println(item.getItemId());
        switch (item.getItemId()) {
            // Refresh: page 1 with reload when the network is available, a network message
            // otherwise.
            case 31:
                if (My.getPhoneUtils().isNetworkAvailable()) {
                    // The reload starts again at page 1.
                    sc.setPageNo(1);
                    search(true, false);
                } else
                    toastNetwork();
                break;

            default:
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Checks the radio button with this view id if the layout has it.
     */
    private void checkRadio(int checkedId) {
        RadioButton rb = (RadioButton) findViewById(checkedId);
        if (rb != null)
            rb.setChecked(true);
    }

    /**
     * cid is used as a child index of radioGroup, so "1" checks the second child.
     */
    void checkCidRadio(String cid) {
        int index = Integer.parseInt(cid);
        RadioButton rb = (RadioButton) radioGroup.getChildAt(index);
        rb.setChecked(true);
    }

    /**
     * Returns "" when no names are stored, the ID is absent or its name is null, so callers can
     * append the result without a null check.
     */
    String getCategoryName(String id) {
        if (categories == null)
            return "";
        if (!categories.containsKey(id)) {
            return "";
        }
        if (categories.get(id) == null) {
            return "";
        }
        return categories.get(id);
    }

    TextWatcher tw = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Only an empty or blank box triggers a search, dropping the keyword and reloading
            // from page 1; typed text waits for the search button.
            if (s == null || s.toString().trim().length() == 0) {
                sc.setKeyWord("");
                sc.setPageNo(1);
                search(false, true);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
