/*
 * Install-time task that makes sure call picture data exists. When the cached list is empty it
 * loads the data from Settings. If the data is still empty after that, it passes the stored
 * handler and what to SIUtil.getDefaultCallAnime to get defaults.
 */
package com.cc.todo;

import android.os.Handler;

import com.cc.model.CallSchema;
import com.cc.settings.Settings;
import com.cc.utility.SIUtil;

import java.util.ArrayList;

public class DownloadDefaultPicture implements DoOnInstall {

    private Handler handler;
    private int what;

    public DownloadDefaultPicture(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    public Object doSomeThing() {
        ArrayList<CallSchema> list = Settings.getCallPic().getData();
        if (list == null || list.size() == 0)
        {
            try
            {
                Settings.loadCallPic();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (Settings.getCallPic().getData().size() == 0)
        {
            SIUtil.getDefaultCallAnime(handler, what);
        }

        return null;
    }

}
