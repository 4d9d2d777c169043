/*
 * Shows the app name with its version and the user's UID with an activation label, and offers an
 * activation dialog when the UID is tapped. checkUidIsActived compares the stored activated UID
 * with the current UID. On a match it posts type_checkUid to the handler. Otherwise it passes
 * type_UserRegStatus to My.getUserRegStatus along with the handler. executeMessage turns each
 * handler message into a new label; a reply of "1" records the UID as activated and saves it.
 * type_update messages are handled by showing a toast and finishing, or by passing the first
 * returned string to My.AlertUpdate.
 */
package com.cc.mtjp.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.cc.settings.UserInfo;
import com.cc.utility.My;
import com.cc.utility.SIUtil;
import com.dalvolia.R;

/**
 * 关于页面
 */
public class About extends Mm
{

    TextView aboutUid;
    TextView partners_tencent;
    /**
     * Prefix shared by every label; each status branch appends the UID and a status suffix after
     * it.
     */
    final String uidTitle = "UID：";

    @Override
    protected int getContentView()
    {
        return R.layout.mtjp_about;
    }

    @Override
    protected void initViews() throws Throwable
    {
        // Without this guard a null view would throw here; when it is null, no back image is set.
        if(topRightImageView != null)
        {
            topRightImageView.setImageResource(R.drawable.btn_backto_main);
        }
        aboutUid = (TextView) findViewById(R.id.about_uid);
        aboutUid.setOnClickListener(this);
        String uid = UserInfo.getUid();
        // The label starts out as activated; executeMessage may later replace it with the
        // tap-to-activate text.
        aboutUid.setText(uidTitle + uid + "(已激活)");
    }

    @Override
    protected void create() throws Throwable
    {

        showVersion();
    }

    /**
     * Message codes for the handler; they are non-zero because executeMessage ignores messages
     * whose what is 0.
     */
    private static final int type_checkUid = 16384, type_UserRegStatus = 16385, type_update = 16386;

    @Override
    protected void executeMessage(Message msg)
    {
        if ((msg != null) && (msg.what != 0))
        {
            // The UID is read again for each message, so the label shows the value stored at reply
            // time.
            String uid = UserInfo.getUid();
            if (msg.what == type_checkUid)
            {
                aboutUid.setText(uidTitle + uid + "(已激活)");
            }
            else if (msg.what == type_UserRegStatus)
            {
                String respCode = (String) SIUtil.GetSentBackData(msg);
                if ("1".equals(respCode))
                {
                    aboutUid.setText(uidTitle + uid + "(已激活)");
                    // Saving the activated UID makes later calls to checkUidIsActived find a match
                    // and post type_checkUid instead of asking for the status again.
                    UserInfo.setActivedUid(uid);
                    UserInfo.saveUserInfoSetting();
                }
                else
                {
                    aboutUid.setText(uidTitle + uid + "(点此激活)");
                }
            }
            else if (msg.what == type_update)
            {
                // A null or empty array counts as a communication failure, and a blank first
                // element counts as already up to date; both paths toast and close the activity.
                String[] data = (String[]) SIUtil.GetSentBackData(msg);
                if ((data == null) || (data.length == 0))
                {
                    My.Toast("通讯错误导致检查更新失败，请稍后重试！");
                    finish();
                }
                else if ((data[0] == null) || (data[0].trim().length() == 0))
                {
                    My.Toast("您的CC软件已经是最新版！");
                    finish();
                }
                else
                {
                    if ((data[0] != null) && (data[0].trim().length() > 0))
                    {
                        My.AlertUpdate(data[0], this);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == topRightImageView)
        {
            finish();
        }
        else if ((v instanceof TextView) && (v.getId() == aboutUid.getId()))
        {
            String activedUid = UserInfo.getActivedUid(), uid = UserInfo.getUid();
            // equalsIgnoreCase returns false for a null activated UID, so an unset value also
            // offers the dialog. A UID of "0" always offers it, even when it matches.
            if ((!uid.equalsIgnoreCase(activedUid)) || ("0".equals(uid)))
            {
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle("提示：");
                ad.setMessage("激活过程将发送一条短信！是否激活？");
                ad.setNeutralButton(R.string._Ok, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only the confirm button sends the request; the label is not changed
                        // here.
                        SIUtil.getMobileRegistsSI();
                        My.Toast("激活短信已发送！");
                    }
                });
                // The cancel listener does nothing, so the dialog simply closes.
                ad.setNegativeButton(R.string._Cancel, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                ad.show();
            }
        }
    }

    @Override
    protected void createInBackground() throws Throwable
    {
        checkUidIsActived();
    }

    private void checkUidIsActived()
    {
        String activedUid = UserInfo.getActivedUid(), uid = UserInfo.getUid();
        // A null, blank or different activated UID triggers a status request. For example, an
        // activated "ABC" and a current "abc" match ignoring case, so the else branch runs
        // instead.
        if ((activedUid == null) || (activedUid.trim().length() == 0) || !uid.equalsIgnoreCase(activedUid))
        {
            checkUid();
        }
        else
        {//已激活
            if (uid.equalsIgnoreCase(activedUid))
            {
                getHandler().sendEmptyMessage(type_checkUid);
            }
        }
    }

    private void checkUid()
    {
        // type_UserRegStatus is the code that executeMessage checks for the registration reply.
        My.getUserRegStatus(getHandler(), type_UserRegStatus);
    }

    /* 版本号 */
    void showVersion()
    {
        TextView tv_Version = (TextView) findViewById(R.id.about_Message);
        // If the layout has no about_Message view, the version text is skipped.
        if (tv_Version != null)
        {
            // For example, an app_name of "CC" and a version of "2.1" produce "CC v2.1".
            tv_Version.setText(getResources().getString(R.string.app_name) + " v" + My.getAppVersion());
        }
    }
}
