/*
 * Application entry point that prepares the external-storage folders, loads the saved server and
 * project settings, opens the server connection and, when a second display exists, creates the
 * desk-card presentation shown on it. The settings live in static fields (serverIp, serverPort,
 * serverHttp, projectName), which the load and save methods keep in step with small files under
 * BASE_DIR. getServerUrl builds the HTTP address from those same fields. onCreate reads ip.txt
 * before connecting, so the socket uses the stored address rather than the defaults.
 */
package com.brilemex.paperless.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.brilemex.paperless.crash.CrashHandler;
import com.brilemex.paperless.font.FontHelper;
import com.brilemex.paperless.model.ScreenShowData;
import com.brilemex.paperless.tcp.TcpSocketManager;
import com.brilemex.paperless.util.FileUtils;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.widget.BasketPresentation;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

public class App extends Application {

    /**
     * All paths are fixed at class load from the external storage root; BASE_DIR ends with a slash
     * so each subpath simply appends to it.
     */
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory() + "/";
    public static final String BASE_DIR = ROOT_DIR + "paperless1/";
    public static final String LOG_DIR = BASE_DIR + "log/";
    public static final String LOGO_DIR = BASE_DIR + "logo/";
    public static final String WHITE_BOARD_DIR = BASE_DIR + "whiteBoard/";
    public static final String MEETING_FILE_DIR = BASE_DIR + "meetingFile/";
    public static final String RES_DIR = BASE_DIR + "res/";
    public static final String WRITE_SIGN_DIR = BASE_DIR + "writeSign/";
    public static final String PUBLIC_FILE_DIR = BASE_DIR + "publicFile/";
    public static final String PROJECT_NAME_FILE = BASE_DIR + "projectName.info";
    public static final String IP_FILE = BASE_DIR + "ip.txt";
    public static final String UUID_FILE = BASE_DIR + "UserID.uuid";
    public static final String CLIENT_CONFIG_FILE = BASE_DIR + "clientConfig.conf";
    //安装包与配置文件的下载目录
    public static final String downloadPath = BASE_DIR;

    //默认ip
    public static String serverIp = "203.0.113.10";
    /**
     * serverPort is numeric, while serverHttp holds the HTTP port as text because it is only
     * pasted into the URL.
     */
    public static int serverPort = 9394;
    public static String serverHttp = "80";
    //默认项目
    public static String projectName = "paperless";

    /**
     * Set in onCreate; returns null before the application object has been created.
     */
    private static App instance = null;
    public static App getInstance() {
        return instance;
    }


    static DisplayManager displayManager;
    static Display[] displays;
    /**
     * Created only when more than one display is found; it stays null otherwise, and the static
     * setters below then do nothing.
     */
    static BasketPresentation presentation = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // The base folder is made before anything reads or writes the files inside it.
        ensureBaseDir();

        instance = this;
        ren.solid.library.a.a.a(this);
        //设置字体
        FontHelper.applyFont(this, "MONOSPACE", "fonts/simhei.ttf");
        CrashHandler.getInstance().init(getApplicationContext());
        ProtocolUtil.loadDeviceId();
        loadProjectName();
        // ip.txt is loaded after the project name and before connectServer, which reads serverIp
        // and serverPort.
        loadIpConfig();
        connectServer();//连接服务器 填好ip port后进行连接
        x.Ext.init(this);

//        初始化终端屏幕
        displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        // getDisplays is only called on API 17 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            displays = displayManager.getDisplays();
        }

//        当检测到多个终端时
        if (displays.length > 1) {
            // The display at index 1 carries the presentation; it is not shown until setUserInfo
            // is called.
            presentation = new BasketPresentation(this, displays[1]);
            // from Android 11 a presentation's window context already has its own type
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                presentation.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
    }
    /**
     * Returns the versionName of this package, or an empty string if the lookup throws.
     */
    public static String getAppVersion(Context context) {
        String version = "";
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
        } catch (Exception e) {

        }
        return version;
    }

    //设置副屏桌牌上的姓名与部门
    public static void setUserInfo (String name,String dept) {
        if (presentation != null) {
            presentation.setUserInfo(name, dept);
            // show is called on every update, so the first name that is set makes the card
            // visible.
            presentation.show();
        }
    }

    //设置副屏桌牌的样式
    public static void setShowData(ScreenShowData data) {
        if (presentation != null) {
            presentation.setShowData(data);
        }
    }

    //创建应用目录
    public static void init() {
        ensureBaseDir();
        // mkdirs does nothing for folders that already exist, so init can run repeatedly.
        for (String dir : new String[]{LOG_DIR, LOGO_DIR, WHITE_BOARD_DIR, MEETING_FILE_DIR, RES_DIR, WRITE_SIGN_DIR, PUBLIC_FILE_DIR}) {
            new File(dir).mkdirs();
        }
    }

    /**
     * Overwrites BASE_DIR/config.cfg with the given text, creating the file first if needed.
     */
    public static void saveConfig(String config) {
        ensureBaseDir();
        File f = new File(BASE_DIR + "config.cfg");
        if(!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileUtils.writeFile(BASE_DIR + "config.cfg", config);
    }


    /**
     * Synchronized so two callers cannot interleave the check and the create; a plain file
     * occupying the path is deleted and replaced by a folder.
     */
    public static synchronized void ensureBaseDir() {
        File f = new File(BASE_DIR);

        //目录不存在，则创建目录
        if(!f.exists()) {
            try {
                f.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            //如果存在的不是目录而是文件，则先删除，再创建目录
            if(!f.isDirectory()) {
                f.delete();
                f.mkdirs();
            }
        }
    }

    private void connectServer() {
        // Connects only when an address and a non-zero port are set, and the connecting flag is
        // raised before connect is called.
        if (!ProtocolUtil.isEmptyString(App.serverIp) && App.serverPort != 0) {
            TcpSocketManager.getInstance().connecting = true;
            TcpSocketManager.getInstance().connect();
        }
    }
    /**
     * On first run the current projectName, normally the default, is written to the file. Later
     * runs adopt the file's text unless it is empty, in which case the current name is kept.
     */
    public static String loadProjectName() {
        ensureBaseDir();
        File f = new File(PROJECT_NAME_FILE);
        if (!f.exists()) {
            try {
                f.createNewFile();
                FileUtils.writeFile(PROJECT_NAME_FILE, projectName);
                return projectName;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            String data = FileUtils.readFile(PROJECT_NAME_FILE);
            if (!ProtocolUtil.isEmptyString(data)) {
                projectName = data;
            }
        }
        return projectName;
    }

    public static String  getServerUrl() {
        return  ("http://"+serverIp+":"+serverHttp+"/"+projectName+"/index.php/api").replace(" ","");
    }


    /**
     * Returns the raw file text, or an empty string when the file had to be created.
     */
    public static String loadIpConfig() {
        String data = "";
        File f = new File(IP_FILE );
        // A missing file gets the current ip and http values and port 9394, written through
        // saveIpConfig, which also parses them back into the static fields.
        if (!f.exists()) {
            try {
                f.createNewFile();
                JSONObject object = new JSONObject();
                object.put("ip",serverIp);
                object.put("http",serverHttp);
                object.put("port",9394);
                saveIpConfig(object.toString());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
             data = FileUtils.readFile(IP_FILE);
            try {
                if (!ProtocolUtil.isEmptyString(data)) {
                    JSONObject object = new JSONObject(data);
                    // Fields are read in the order ip, port, http; a missing or bad key stops the
                    // rest, so earlier fields keep their new values and later ones their old
                    // values.
                    serverIp = object.getString("ip");
                    serverPort = object.getInt("port");
                    serverHttp = object.getString("http");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
         }
        return data;
    }
    /**
     * An empty name is ignored; otherwise the static field and the file are both updated.
     */
    public static void saveProjectName(String project) {
        if (!ProtocolUtil.isEmptyString(project)) {
            File f = new File(PROJECT_NAME_FILE);
            if(!f.exists()) {
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            App.projectName = project;
            FileUtils.writeFile(PROJECT_NAME_FILE, project);
        }
    }
    public static void saveIpConfig(String config){
        // All spaces are stripped first, so neither the stored file nor the parsed values can
        // contain spaces.
        config = config.replace(" ","");
        if (!ProtocolUtil.isEmptyString(config)) {
            File f = new File(IP_FILE);
            if(!f.exists()) {
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // The text is written to the file even when parsing fails; the static fields then
                // keep any values read before the failure.
                JSONObject object = new JSONObject(config);
                serverIp = object.getString("ip");
                serverPort = object.getInt("port");
                serverHttp = object.getString("http");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            FileUtils.writeFile(IP_FILE, config);
        }
    }

    /**
     * Overwrites UUID_FILE with the given value, creating the file if it is missing.
     */
    public static void saveUuid(String uuid) {
        File f = new File(UUID_FILE);
        if(!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileUtils.writeFile(UUID_FILE, uuid);
    }

    public static String loadUuid() {
        App.ensureBaseDir();
        Log.e("App","创建UUID");
        File f = new File(UUID_FILE);
        // The first call creates an empty file and returns an empty string; later calls return the
        // stored text.
        if(!f.exists()) {
            try {
                f.createNewFile();
                return "";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return FileUtils.readFile(UUID_FILE);
    }
}
