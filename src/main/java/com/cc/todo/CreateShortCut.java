/*
 * Install-time task that shows a yes/no dialog on the given activity. Choosing yes calls
 * My.addShortcut with that activity; choosing no just closes the dialog.
 */
package com.cc.todo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cc.utility.My;

public class CreateShortCut implements DoOnInstall {
    private Activity activity;

    public CreateShortCut(Activity activity) {
        this.activity = activity;
    }

    /**
     * "0" means the dialog was shown, not that a shortcut was made, because the choice arrives
     * later in the click listener. "1" means there was no activity, or building or showing the
     * dialog failed.
     */
    public Object doSomeThing() {
        if (activity == null)
            return "1";
        try {
            createShortCutDialog(activity);
            return "0";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "1";
    }

    protected void createShortCutDialog(final Activity act) {
        AlertDialog.Builder ab = new AlertDialog.Builder(act);

        ab.setMessage("是否创建快捷方式？");
        ab.setTitle("提示");
        ab.setPositiveButton("是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                My.addShortcut(act);
            }
        });
        ab.setNegativeButton("否", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }
        });
        ab.show();

    }

}
