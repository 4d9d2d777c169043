/*
 * Provides an abstract Activity base that runs a fixed start-up sequence, routes every UI callback
 * through a logging wrapper into overridable hooks, and moves work between threads with one shared
 * Handler. onCreate reads the incoming Intent into the intent, action and bundle fields, inflates
 * the layout, lets the subclass build its views, queues help popups and then starts a background
 * thread. Each final framework callback logs the event, calls a capitalised hook of the same name
 * and prints any Throwable instead of letting it escape. Navigation reuses and mutates the
 * incoming Intent and bundle, so values set for one jump carry into later ones. One-time help
 * popups are shown one after another, and the tags of those already seen are recorded through
 * Settings.
 */
package com.cc.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.cc.model.HelpParamter;
import com.cc.model.ShowViewParam;
import com.cc.settings.Settings;
import com.cc.utility.My;
import com.dalvolia.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 页面基类：统一处理生命周期日志、事件分发、消息机制和帮助提示。
 */
public abstract class Cc extends Activity implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        AbsListView.OnScrollListener,
        CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener {
    /**
     * Intent.ACTION：进入个人账户页面
     */
    public static final String ACTION_MYCC = "ACTION_MYCC";

    /**
     * Intent.ACTION：进入Welcom页面
     */
    public static final String ACTION_WELCOME = "ACTION_WELCOME";
    /**
     * Action strings that are only declared here; callers set them through gotoActivity or
     * goToActivityForResult, and target pages read them back with getAction().
     */
    public static final String ACTION_PREVIEW = "ACTION_PREVIEW";
    public static final String ACTION_RING = "ACTION_RING";
    /**
     * These action values use the android.intent.action prefix, unlike the plain constant names
     * around them.
     */
    public static final String ACTION_LOGIN = "android.intent.action.login";
    public static final String ACTION_LOGIN_AGAIN = "android.intent.action.login.again";
    public static final String ACTION_LOGIN_SUC = "android.intent.action.login.suc";

    /**
     * Intent.ACTION:让手机找到该App
     */
    public static final String ACTION_VIEW_CC = "android.intent.action.VIEW.CC";

    /**
     * More page actions; this class only defines them and never compares against them.
     */
    public static final String ACTION_CONTACTS = "ACTION_CONTACTS";

    public static final String ACTION_SETTING = "ACTION_SETTING";

    public static final String ACTION_DIY_PROPAGANDA = "ACTION_DIY_PROPAGANDA";

    public static final String ACTION_SUBJECT = "ACTION_SUBJECT";

    public static final String ACTION_PICK = "ACTION_PICK";

    public static final String ACTION_DIY_PICK_LOCAL = "ACTION_DIY_PICK_LOCAL";

    public static final String ACTION_DIY_PREVIEW = "ACTION_DIY_PREVIEW";

    public static final String ACTION_DIY_PREVIEW_LOCAL = "ACTION_DIY_PREVIEW_LOCAL";

    public static final String ACTION_BIBEI = "ACTION_BIBEI";

    public static final String ACTION_WEBVIEW = "ACTION_WEBVIEW";

    public static final String ACTION_CALLPICTURE_SHOW = "ACTION_CALLPICTURE_SHOW";

    public static final String ACTION_MMSPICTURE = "ACTION_MMSPICTURE";

    public static final String ACTION_CALLPICTURE = "ACTION_CALLPICTURE";

    public static final String ACTION_CALLPICTURE_PHOTO = "ACTION_CALLPICTURE_PHOTO";

    /**
     * Bundle keys shared across pages: gotoActivity writes From and getFrom reads it, Type and
     * Data travel inside Message bundles, and Flag holds the ShowViewParam that init re-stores.
     */
    public static final String KEY_From = "From";
    public static final String KEY_Data = "Data";
    public static final String KEY_Ext_Data = "ExtData";
    public static final String KEY_Flag = "Flag";
    public static final String KEY_Type = "Type";
    /**
     * Values for Message.what: executeMessage sends MSG_LOCAL to executeLocalMessage and makes
     * MSG_HELP show the next help popup.
     */
    public static final int MSG_LOCAL = 1;
    public static final int MSG_HELP = 2;

    /**
     * 系统执行的Intent Action
     */
    protected Intent intent = null;

    /**
     * 根据要求所执行的动作
     */
    protected String action = null;
    /**
     * 页面参数
     */
    protected Bundle bundle = null;
    /**
     * Both fields are package-private. showProcessBar does nothing until a subclass assigns
     * progressBar, and closeProgressDialog resets progressDialog to null.
     */
    ProgressDialog progressDialog;
    ProgressBar progressBar;
    /**
     * 子线程
     */
    private Thread backgroundThread = new Thread(toString()
            + ".BackgroundThread") {
        @Override
        public void run() {
            try {
                // Inside the anonymous Thread, toString() is the thread's own, while logd resolves
                // to the enclosing activity's method.
                logd("backgroundThread : Started : " + toString());
                // Any Throwable from createInBackground is printed and the thread then ends;
                // nothing is reported back to the UI. Results must be posted through sendMessage
                // or sendLocalMessage.
                Cc.this.createInBackground();
            } catch (Throwable exception) {
                exception.printStackTrace();
            }
        }
    };
    /**
     * The no-arg Handler binds to the Looper of the thread that constructs the activity. Messages
     * from the background thread or the help Timer are therefore handled on that thread, where
     * views may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                Cc.this.executeMessage(msg);
            } catch (Throwable exception) {
                exception.printStackTrace();
            }
            // The base handleMessage runs after executeMessage, even when executeMessage threw.
            super.handleMessage(msg);

        }
    };

    /**
     * Default help list with one HelpParamter.getInstance() entry. showHelp drops any entry whose
     * layout id, root id, tag, width or height is unset, so subclasses override this to supply
     * real popups.
     */
    protected ArrayList<HelpParamter> getHelpParamter() {
        final ArrayList<HelpParamter> lis = new ArrayList<HelpParamter>();
        lis.add(HelpParamter.getInstance());
        return lis;
    }

    /**
     * 待显示的帮助提示
     */
    protected final ArrayList<HelpParamter> hpList = new ArrayList<HelpParamter>();

    /**
     * @param savedInstanceState
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.logd("onCreate");
        super.onCreate(savedInstanceState);
        // The order matters: init must fill bundle before getFrom reads it, the content view must
        // be set before initViews looks up views, and showHelp runs after create. The first
        // Throwable skips every later step, including starting the background thread.
        try {
            this.init();
            this.logd("onCreate : From : " + this.getFrom() + "    Action : "
                    + this.action);
            this.setContentView(this.getContentView());
            this.initViews();
            this.create();
            showHelp(this);
            this.backgroundThread.start();

        } catch (Throwable exception) {
            exception.printStackTrace();
        }
    }

    /**
     * 在子线程中执行的动作
     *
     * @throws Throwable 子线程执行出现异常
     */
    protected void createInBackground() throws Throwable {

    }

    /**
     * 取得页面布局资源ID
     */
    protected abstract int getContentView();

    /**
     * 页面创建
     *
     * @throws Throwable 页面创建出现异常
     */
    protected abstract void create() throws Throwable;

    /**
     * 初始化传入的参数
     */
    protected void init() {
        // The intent field is never null after this, so gotoActivity can always set an action or
        // class on it. When the incoming Intent exists, it is the same object, not a copy.
        this.intent =
        (super.getIntent() != null) ? this.getIntent() : new Intent();

        // A missing action becomes "" and missing extras become an empty Bundle, so getFrom and
        // getSerializableData can read bundle without null checks.
        this.action =
        (super.getIntent().getAction() != null) ? this.getIntent()
                .getAction()
                : "";

        this.bundle =
        (super.getIntent().getExtras() != null) ? this.getIntent()
                .getExtras()
                : new Bundle();

        // Reads the KEY_Flag value and puts it straight back. A subclass that overrides
        // getShowViewParam can inject a page flag into the bundle this way. The stored value must
        // be a ShowViewParam or null, because of the cast in getShowViewParam.
        setShowViewParam(getShowViewParam());

    }

    /**
     * 初始化页面上的View
     *
     * @throws Throwable 如果出错
     */
    protected abstract void initViews() throws Throwable;

    /**
     * 画面跳转
     *
     * @param action    执行ACTION
     * @param clazz     目标活动
     * @param intentFlag INTENT标记
     */
    protected void gotoActivity(String action, Class<?> clazz, int intentFlag) {

        // setAction and setFlags change the shared intent field, so this action and these flags
        // (setFlags replaces all existing ones) stay in effect for later jumps that do not set
        // them again.
        this.intent.setAction(action);
        this.intent.setFlags(intentFlag);
        this.gotoActivity(clazz);
    }

    /**
     * 页面跳转
     *
     * @param action 执行ACTION
     * @param clazz  目标类
     */
    protected void gotoActivity(String action, Class<?> clazz) {
        this.intent.setAction(action);
        this.gotoActivity(clazz);
    }

    /**
     * 页面跳转
     *
     * @param clazz 目标类
     */
    protected void gotoActivity(Class<?> clazz) {
        this.logd("gotoActivity : " + clazz.toString());
        // The action is only filled in when none is set. Since init keeps the incoming action, the
        // target usually inherits whatever action this page was started with or was last given by
        // the other overloads.
        if (this.intent.getAction() == null)
            this.intent.setAction(this.getIntent().getAction());
        this.intent.setClass(this, clazz);
        // Records the sender as Class.toString(), for example "class com.cc.activities.X". The
        // target reads it back through getFrom(), and the same bundle, including every earlier
        // entry, is forwarded.
        this.bundle.putString(KEY_From, this.getClass().toString());
        this.intent.putExtras(this.bundle);
        this.startActivity(this.intent);
        this.logd("gotoActivity :: " + clazz.toString());
    }

    /**
     * 执行消息机制 <br/>
     *
     * @param msg 消息
     * @throws Throwable 如果出错
     */
    protected void executeMessage(Message msg) throws Throwable {
        // For MSG_LOCAL, a missing Type or Data key is passed on as null. sendMessage(MSG_LOCAL,
        // para) therefore reaches executeLocalMessage with a null type. Any other what value is
        // ignored here.
        if (msg != null) {
            if (msg.what == MSG_LOCAL) {
                this.executeLocalMessage(
                        msg.getData().containsKey(KEY_Type) ? msg.getData()
                                .getString(KEY_Type) : null, msg.getData()
                        .containsKey(KEY_Data) ? msg
                        .getData().getSerializable(KEY_Data) : null);
            } else if (msg.what == MSG_HELP) {
                showPopupWindow();
            }
        }
    }

    /**
     * 执行本地消息
     *
     * @param type
     * @param msg
     */
    protected abstract void executeLocalMessage(String type, Serializable msg);

    /**
     * 发送自定义消息
     *
     * @param msgType 自定义消息代码
     */
    protected void sendMessage(int msgType) {
        // Sends an empty message whose what is msgType; the Handler processes it later on its own
        // thread, not inside this call.
        Message msg = this.getHandler().obtainMessage();
        msg.what = msgType;
        this.getHandler().sendMessage(msg);

    }

    /**
     * 发送自定义消息
     *
     * @param msgType 自定义消息代码
     * @param para    参数
     */
    protected void sendMessage(int msgType, Serializable para) {
        Message msg = this.getHandler().obtainMessage();
        msg.what = msgType;
        // Only the Data key is set. When msgType is MSG_LOCAL, the receiver gets type null and
        // this payload.
        msg.getData().putSerializable(KEY_Data, para);
        this.getHandler().sendMessage(msg);
    }

    /**
     * 发送自定义消息
     *
     * @param type 是自定义类型
     * @param msg  是要发送的数据
     */
    protected void sendLocalMessage(String type, Serializable msg) {
        // Main way for background work to hand a typed payload to the UI thread; it arrives at
        // executeLocalMessage(type, msg).
        Message message = this.getHandler().obtainMessage();
        message.what = MSG_LOCAL;
        message.getData().putString(KEY_Type, type);
        // A null payload is left out of the bundle, and executeMessage then passes null for the
        // data argument.
        if (msg != null) {
            message.getData().putSerializable(KEY_Data, msg);
        }
        this.getHandler().sendMessage(message);
    }

    /**
     * 取得Intent对象
     *
     * @return Intent对象
     */
    public Intent getintent() {
        return this.intent;
    }

    /**
     * 取得Action对象
     *
     * @return Action对象
     */
    public String getAction() {
        return this.action;
    }

    /**
     * 根据参数名称取得接受值
     *
     * @param name 接收值的参数名称
     * @return 根据名称所接受的值
     */
    public Serializable getSerializableData(String name) {
        // Returns null when the key is absent. The value comes from the incoming extras plus
        // anything added since, such as KEY_From or KEY_Flag.
        return this.bundle == null ? null : this.bundle.getSerializable(name);
    }

    /**
     * 取得参数包内容
     *
     * @return 参数包内容
     */
    public Bundle getBundle() {
        return this.bundle;
    }

    /**
     * 取得来源
     *
     * @return
     */
    protected String getFrom() {
        // Returns "" when the page was not opened through gotoActivity, because only gotoActivity
        // writes KEY_From.
        return this.bundle.containsKey(KEY_From) ? this.bundle
                .getString(KEY_From) : "";
    }

    /**
     * 取得Handler
     *
     * @return Handler
     */
    protected Handler getHandler() {
        return this.handler;
    }

    protected void logd(String message) {
        // The log tag is the class name with its first match of the application package removed.
        // replaceFirst treats the package as a regular expression, so each dot matches any
        // character. For example, with package "com.cc", the class "com.cc.activities.Main" logs
        // under ".activities.Main".
        Log.d(this.getClass().getName().replaceFirst(this.getApplication().getPackageName(), ""), message);

    }

    protected void loge(String message) {
        Log.e(this.getClass().getName().replaceFirst(this.getApplication().getPackageName(), ""), message);

    }

    /**
     * 页面结束时处理
     */
    @Override
    protected void onDestroy() {
        // Both finish and onDestroy call stopBackgroundThread; the null check inside makes the
        // second call do nothing.
        this.logd("onDestroy");
        this.stopBackgroundThread();
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        this.logd("onPause");
        super.onPause();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
        this.logd("onRestart");
        super.onRestart();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        this.logd("onResume");
        super.onResume();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        this.logd("onStart");
        super.onStart();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        this.logd("onStop");
        super.onStop();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        this.logd("finish");
        this.stopBackgroundThread();
        super.finish();
    }

    /**
     * Builds hpList from the subclass's help entries, keeps only complete ones whose tag is not
     * yet in the help map, and schedules their display.
     */
    protected void showHelp(final Cc cc) {
        final ArrayList<HelpParamter> lis = this.getHelpParamter();
        // The settings map is fetched only once, when the first complete entry is reached. If it
        // is empty, the help settings are loaded from storage before any tag is checked. A load
        // IOException is printed and filtering continues.
        HashMap<String, Boolean> hm = null;
        hpList.clear();
        for (final HelpParamter hp : lis) {
            if (hp.getPopLayout() == 0) continue;
            if (hp.getActivityRootId() == 0) continue;
            //如果没有设置标签
            if (hp.getTag() == null || hp.getTag().trim().length() == 0) continue;
            if (hp.getWidth() == 0 || hp.getHeight() == 0) continue;
            if (hm == null) {
                hm = Settings.getHelp().getIsShowMap();
                if (hm.size() == 0) {
                    try {
                        Settings.loadHelp();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reads Settings.getHelp() again rather than using hm, so a freshly loaded help object
            // is the one checked. Tags already present, whatever their Boolean value, are skipped.
            if (Settings.getHelp().getIsShowMap().containsKey(hp.getTag()))
                continue;
            hpList.add(hp);
        }
        if (hpList.size() == 0) return;
        // A one-shot Timer posts MSG_HELP after 1000 ms and then cancels itself. The popup is then
        // shown from the Handler on the UI thread rather than from the timer thread.
        final Timer tim = new Timer();
        tim.schedule(new TimerTask() {
            public void run() {
                tim.cancel();
                Message msg = new Message();
                msg.what = MSG_HELP;
                cc.getHandler().sendMessage(msg);
            }
        }, 1000);

    }

    /**
     * Shows the first queued help popup centred over the view with the entry's activity root id.
     * It marks the entry's tag as shown and saves it, so the popup will not be queued again.
     */
    private void showPopupWindow() {
        //如果为0
        if (hpList.size() == 0) return;
        final HelpParamter hp = hpList.get(0);
        if (hp.getPopLayout() == 0
                || hp.getActivityRootId() == 0) return;


        // The view looked up by getPopRootId must be a RelativeLayout, because the cast below
        // depends on it. A tap on it closes this popup and opens the next queued one, if any.
        View helpLayout = LayoutInflater.from(this).inflate(hp.getPopLayout(), null);
        final PopupWindow popupWindow = new PopupWindow(helpLayout, hp.getWidth(), hp.getHeight());
        RelativeLayout relLayout = (RelativeLayout) helpLayout.findViewById(hp.getPopRootId());
        relLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                //如果还有剩下的说明
                if (hpList.size() > 0) {
                    showPopupWindow();
                }
            }
        });
        // The anchor is the view found by getActivityRootId, so that id must exist in the content
        // view set in onCreate.
        popupWindow.showAtLocation((View) findViewById(hp.getActivityRootId()), Gravity.CENTER, 0, 0);
        //将该提示框去掉
        if (hpList.size() > 0)
            hpList.remove(hp);
        //保存
        Settings.getHelp().getIsShowMap().put(hp.getTag(), true);
        try {
            Settings.save(Settings.getHelp());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Interrupts the thread and drops the reference. Work in createInBackground ends only if it
     * checks for interruption or blocks in an interruptible call.
     */
    protected void stopBackgroundThread() {
        if (this.backgroundThread != null) {
            this.logd("stopBackgroundThread");
            this.backgroundThread.interrupt();
            this.backgroundThread = null;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Logs the key, then calls OnKeyDown. If the hook throws, the base Activity handling is
        // used as the fallback result.
        this.logd("onKeyDown : " + "keyCode=" + keyCode + " : " + "event="
                + event.getAction());
        try {
            return this.OnKeyDown(keyCode, event);
        } catch (Throwable exception) {
            exception.printStackTrace();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 按键按下事件的处理
     *
     * @param keyCode 按键代码
     * @param event   事件对象
     * @return 返回是否消耗此事件
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    protected boolean OnKeyDown(int keyCode, KeyEvent event) throws Throwable {
        // The default simply defers to Activity's key handling; subclasses override this instead
        // of the final onKeyDown.
        return super.onKeyDown(keyCode, event);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onKeyMultiple(int, int,
     * android.view.KeyEvent)
     */
    @Override
    public final boolean onKeyMultiple(int keyCode, int repeatCount,
                                       KeyEvent event) {
        this.logd("onKeyMultiple : " + "keyCode=" + keyCode + " : "
                + "repeatCount=" + repeatCount + " : " + "event="
                + event.getAction());
        try {
            // Same pattern: hook result on success, base Activity result when the hook throws.
            return this.OnKeyMultiple(keyCode, repeatCount, event);
        } catch (Throwable exception) {
            exception.printStackTrace();
        }
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    /**
     * 组合键被按下的处理事件
     *
     * @param keyCode     按键代码
     * @param repeatCount 按下次数
     * @param event       按键事件
     * @return 返回是否消耗此事件
     * @see android.app.Activity#onKeyMultiple(int, int,
     * android.view.KeyEvent)
     */
    protected boolean OnKeyMultiple(int keyCode, int repeatCount,
                                    KeyEvent event) throws Throwable {
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        this.logd("onKeyUp : " + "keyCode=" + keyCode + " : " + "event="
                + event.getAction());
        try {
            // Hook result on success; when OnKeyUp throws, the base Activity decides whether the
            // key-up is consumed.
            return this.OnKeyUp(keyCode, event);
        } catch (Throwable exception) {
            exception.printStackTrace();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 按键抬起事件的处理
     *
     * @param keyCode 按键代码
     * @param event   按键事件
     * @return 返回是否消耗此事件
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    protected boolean OnKeyUp(int keyCode, KeyEvent event) throws Throwable {
        return super.onKeyUp(keyCode, event);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
     * android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v,
                                          ContextMenu.ContextMenuInfo menuInfo) {
        this.logd("onCreateContextMenu : " + "ContextMenu="
                + menu.toString() + " : " + "View=" + v + " : "
                + "ContextMenuInfo=" + menuInfo);
        try {
            // The base method runs after the hook whether or not the hook threw. With the default
            // hook, Activity.onCreateContextMenu is reached twice.
            this.OnCreateContextMenu(menu, v, menuInfo);
        } catch (Throwable exception) {
            exception.printStackTrace();
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * 上下文菜单创建处理
     *
     * @param menu 上下文菜单对象
     * @param v    来源控件对象
     * @param menuInfo 补充信息
     * @throws Throwable
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
     * android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    protected void OnCreateContextMenu(ContextMenu menu, View v,
                                       ContextMenu.ContextMenuInfo menuInfo) throws Throwable {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onContextItemSelected(android.view.MenuItem
     * )
     */
    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        this.logd("OnContextItemSelected : " + "MenuItem="
                + item.toString());
        try {
            // When the hook throws, Activity's own selection handling supplies the return value.
            return this.OnContextItemSelected(item);
        } catch (Throwable exception) {
            exception.printStackTrace();
        }
        return super.onContextItemSelected(item);
    }

    /**
     * 上下文菜单选择事件
     *
     * @param item 菜单项
     * @return 是否已经处理
     * @throws Throwable
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem
     * )
     */
    protected boolean OnContextItemSelected(MenuItem item) throws Throwable {
        return super.onContextItemSelected(item);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode,
                                          Intent data) {
        this.logd("onActivityResult : " + "requestCode="
                + requestCode + " : " + "resultCode=" + resultCode);
        try {
            // The base onActivityResult always runs after the hook, even when it threw; the
            // default hook does nothing.
            this.OnActivityResult(requestCode, resultCode, data);
        } catch (Throwable exception) {
            exception.printStackTrace();
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * 从其他画面得到返回页面后销毁处理
     *
     * @param requestCode 区分来源参数代码
     * @param resultCode  区分来源结果代码
     * @param data        包含数据
     * @throws Throwable
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    protected void OnActivityResult(int requestCode, int resultCode, Intent data) throws Throwable {

    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view
     * .View)
     */
    @Override
    public final void onClick(View v) {
        this.logd("onClick : " + "id=" + v.getId() + " : " + "tag="
                + v.getTag());
        try {
            // The default OnClick throws UnsupportedOperationException. A page that registers
            // itself as a click listener without overriding OnClick only gets a printed stack
            // trace per click.
            this.OnClick(v);

        } catch (Throwable exception) {
            exception.printStackTrace();

        }

    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.logd("onCheckedChanged : " + "id=" + buttonView.getId() + " : " + "isChecked="
                + isChecked);
        try {
            // The default compound-button hook is empty, so unlike the click and radio-group
            // hooks, nothing is printed when it is not overridden.
            this.OnCheckedChanged(buttonView, isChecked);
        } catch (Throwable exception) {
            exception.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.CompoundButton.OnCheckedChangeListener#
     * onCheckedChanged(android.widget.CompoundButton,
     * boolean)
     */
    protected void OnCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    /**
     * 当单击事件触发的时候事件进行的相应
     *
     * @param v 是触发此事件的控件对象
     * @throws Throwable 出现异常
     */
    protected void OnClick(View v) throws Throwable {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.RadioGroup.OnCheckedChangeListener#
     * onCheckedChanged(android.widget.RadioGroup, int)
     */
    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        this.logd("onCheckedChanged : " + "groupId=" + group.getId()
                + " : " + "checkedId=" + checkedId);
        try {
            // The default RadioGroup hook throws UnsupportedOperationException, which is caught
            // and printed here; subclasses that register as a RadioGroup listener override it.
            this.OnCheckedChanged(group, checkedId);
        } catch (Throwable exception) {
            exception.printStackTrace();
        }
    }

    /**
     * @param group
     * @param checkedId
     * @see android.widget.RadioGroup.OnCheckedChangeListener#onCheckedChanged(android.widget.RadioGroup,
     * int)
     */
    protected void OnCheckedChanged(RadioGroup group, int checkedId) throws Throwable {
        throw new UnsupportedOperationException();

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.widget.AdapterView.OnItemLongClickListener#onItemLongClick
     * (android.widget.AdapterView, android.view.View, int,
     * long)
     */
    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view,
                                         int position, long id) {
        this.logd("onItemLongClick : " + "id=" + view.getId() + " : "
                + "tag=" + view.getTag());
        try {
            // When the hook throws, false is returned, so the long click counts as not consumed
            // and the list can go on handling it.
            return this.OnItemLongClick(parent, view, position, id);
        } catch (Throwable exception) {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * @param parent
     * @param view
     * @param position
     * @param id
     * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView,
     * android.view.View, int, long)
     */
    protected boolean OnItemLongClick(AdapterView<?> parent, View view,
                                      int position, long id) throws Throwable {
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.widget.AdapterView.OnItemClickListener#onItemClick(android
     * .widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public final void onItemClick(AdapterView<?> parent, View view,
                                  int position, long id) {
        this.logd("onItemClick : " + "id=" + view.getId() + " : "
                + "tag=" + view.getTag());
        try {
            // The default OnItemClick throws UnsupportedOperationException, which is caught here,
            // so item clicks do nothing beyond a printed trace unless overridden.
            this.OnItemClick(parent, view, position, id);
        } catch (Throwable exception) {
            exception.printStackTrace();
        }
    }

    /**
     * @param parent
     * @param view
     * @param position
     * @param id
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
     * android.view.View, int, long)
     */
    protected void OnItemClick(AdapterView<?> parent, View view,
                               int position, long id) throws Throwable {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android
     * .widget.AbsListView, int)
     */
    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        this.logd("onScrollStateChanged : " + "id=" + view.getId()
                + " : " + "scrollState=" + scrollState);
        try {
            // The default scroll-state hook is empty, so only the log line runs when it is not
            // overridden.
            this.OnScrollStateChanged(view, scrollState);
        } catch (Throwable exception) {
            exception.printStackTrace();
        }
    }

    /**
     * @param view
     * @param scrollState
     * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView,
     * int)
     */
    protected void OnScrollStateChanged(AbsListView view, int scrollState) throws Throwable {

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView
     * , int, int, int)
     */
    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem,
                               int visibleItemCount, int totalItemCount) {
        // Logs on every scroll callback, and onScroll can fire many times during one fling.
        this.logd("onScroll : " + "id=" + view.getId() + " : "
                + "firstVisibleItem=" + firstVisibleItem + " :" + "visibleItemCount="
                + visibleItemCount + " :" + "totalItemCount="
                + totalItemCount);
        try {
            // The default OnScroll throws UnsupportedOperationException, so each scroll event
            // prints a stack trace unless a registered subclass overrides it.
            this.OnScroll(view, firstVisibleItem, visibleItemCount,
                    totalItemCount);
        } catch (Throwable exception) {
            exception.printStackTrace();
        }
    }

    /**
     * @param view
     * @param firstVisibleItem
     * @param visibleItemCount
     * @param totalItemCount
     * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView,
     * int, int, int)
     */
    protected void OnScroll(AbsListView view, int firstVisibleItem,
                            int visibleItemCount, int totalItemCount) throws Throwable {
        throw new UnsupportedOperationException();
    }

    /**
     * Shows the dialog only when My.getPhoneUtils() reports no network; otherwise it does nothing.
     */
    protected void showNetworkAlert() {
        if (!My.getPhoneUtils().isNetworkAvailable()) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(R.string._ConnectNetworkNoticeTitle);
            ad.setMessage(R.string._ConnectNetworkNoticeMessage);
            // Returning true consumes every key, including Back, so the dialog can only be closed
            // through its buttons.
            ad.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    return true;
                }
            });
            ad.setNeutralButton(R.string._Setting,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int i) {

                            // Opens the system wireless settings screen by its action string; this
                            // activity stays underneath.
                            Cc.this
                                    .startActivity(new Intent(
                                            "android.settings.WIRELESS_SETTINGS"));
                        }
                    });
            // The empty listener still closes the dialog, because AlertDialog buttons dismiss it
            // after calling their listener.
            ad.setNegativeButton(R.string._Cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            ad.show();
        }
    }

    /**
     * Callback method to be invoked when an item in this view has been
     * selected. This callback is invoked only when the newly selected position
     * is different from the previously selected position or if there was no
     * selected item.
     * <p/>
     * Impelmenters can call getItemAtPosition(position) if they need to access
     * the data associated with the selected item.
     *
     * @param parent   The AdapterView where the selection happened
     * @param view     The view within the AdapterView that was clicked
     * @param position The position of the view in the adapter
     * @param id       The row id of the item that is selected
     */

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        this.logd("onItemSelected : " + "view=" + view + " : "
                + "position=" + position + " : " + "id=" + id);
        try {
            // The hook runs on the UI thread; its default is empty, so selection changes are only
            // logged unless overridden.
            this.OnItemSelected(parent, view, position, id);
        } catch (Throwable exception) {
            exception.printStackTrace();
        }
    }

    protected void OnItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Callback method to be invoked when the selection disappears from this
     * view. The selection can disappear for instance when touch is activated or
     * when the adapter becomes empty.
     *
     * @param parent The AdapterView that now contains no selected item.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        this.logd("onNothingSelected : " + "parent=" + parent);
        try {
            // Called when the selection disappears, for example when the adapter becomes empty;
            // the default hook does nothing.
            this.OnNothingSelected(parent);
        } catch (Throwable exception) {
            exception.printStackTrace();
        }
    }

    protected void OnNothingSelected(AdapterView<?> parent) {

    }

    /**
     * 取得页面标志
     *
     * @return 页面参数
     */
    protected ShowViewParam getShowViewParam() {
        // Returns null when no Flag was passed. Any value stored under KEY_Flag must be a
        // ShowViewParam, or the cast fails.
        return this.bundle == null ? null : (ShowViewParam) this.bundle.getSerializable(KEY_Flag);
    }

    /**
     * 设置页面标志
     *
     * @param param 页面参数
     */
    protected void setShowViewParam(ShowViewParam param) {
        // After init, bundle is never null, so the check only matters if a subclass calls this
        // before init or clears the field.
        if (this.bundle != null) {
            this.bundle.putSerializable(KEY_Flag, param);
        }
    }

    /**
     * A null message falls back to a built-in loading text. The same dialog instance is reused
     * while it exists, so repeated calls only update its message.
     */
    protected void showProgressDialog(String message) {
        if (message == null) {
            message = "加载中，请等待...";
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        // Cancelable, so the user can close the dialog with Back; callers must not rely on it
        // staying visible until closeProgressDialog.
        progressDialog.setCancelable(true);
        progressDialog.setMax(100);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }


    protected void closeProgressDialog() {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Clearing the field makes the next showProgressDialog build a new dialog.
        progressDialog = null;
    }

    /**
     * 是否显示圆圈
     *
     * @param yn
     */
    protected void showProcessBar(boolean yn) {
        // Hiding the bar also closes any progress dialog, so one call ends both loading
        // indicators. Showing the bar leaves the dialog as it is.
        if (progressBar != null) {
            if (yn) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
                closeProgressDialog();
            }
        }
    }

    /**
     * Unlike gotoActivity, this builds a fresh Intent. The shared intent and bundle are left
     * untouched and KEY_From is not added. A null target class silently does nothing.
     */
    protected void goToActivityForResult(String action, Class targetActivity, Bundle targetBundle,
                                         int requestCode) {
        if (targetActivity != null) {
            // Request codes sent here come back through onActivityResult to the OnActivityResult
            // hook.
            Intent intent = new Intent(action);
            intent.setClass(this, targetActivity);
            intent.putExtras(targetBundle);
            startActivityForResult(intent, requestCode);
        }
    }

    protected void sendResultToActivity(Bundle targetBd) {
        // Merges the result into the incoming Intent, so the caller also receives this page's
        // original extras. The result only reaches the caller once this activity finishes, which
        // this method does not do.
        this.intent.putExtras(targetBd);
        this.setResult(RESULT_OK, this.intent);
    }

    protected void toastNetwork() {

        // With a connection present, only a poor-network toast is shown. Without one, an error
        // toast is shown and showNetworkAlert checks the network again before showing its dialog.
        boolean networkAvailable = My.getPhoneUtils().isNetworkAvailable();
        if (networkAvailable) {
            My.Toast(R.string._NetworkNotGood);
        } else {
            My.Toast(R.string._NetworkErrorAndRetry);
            showNetworkAlert();
        }
    }
}
