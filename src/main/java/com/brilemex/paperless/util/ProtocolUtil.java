/*
 * Builds the space-separated text commands that the client sends to its server, each starting with
 * a numeric code and followed by plain tokens or a JSON body. It also holds helpers for device
 * identity (an MD5-based id kept in a file), private key-value preferences, zip packing and
 * unpacking, progress dialogs, unit conversion and network lookup. The format methods share no
 * state: each builds a new string per call, and several embed the same fixed header object from
 * buildBaseObject under a "para" key. Most failures are caught and printed, so callers get partial
 * or default results instead of exceptions.
 */
package com.brilemex.paperless.util;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.app.App;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户封装与服务器之间数据交互的过程中参数的类
 */
public class ProtocolUtil {
    /**
     * Keys of the fixed header that buildBaseObject fills; they are private, so that method alone
     * uses them.
     */
    private static final String KEY_SOFTID = "softid";
    private static final String KEY_VERSION = "version";
    private static final String KEY_DEVICE = "device";
    private static final String KEY_DEVICETYPE = "devicetype";
    private static final String KEY_SVC = "svc";


    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes, always 32 characters, or null if the
     * digest or encoding is unavailable.
     */
    public static String md5(String str) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            return null;
        }

        byte[] bs = null;
        try {
            bs = md5.digest(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        StringBuilder sb = new StringBuilder(40);
        for (byte b : bs) {
            // Pads bytes below 0x10 so each byte takes two hex digits; a byte of 0x0a gives "0a",
            // not "a".
            if ((b & 0xff) < 0x10)
                sb.append("0");
            sb.append(Long.toString(b & 0xff, 16));
        }

        return sb.toString();
    }

    /**
     * Produces "1014 " followed by the object's JSON text; string concatenation turns a null
     * argument into "1014 null".
     */
    public static String format1014(JSONObject register_obj) {
        return "1014 " + register_obj;
    }

    /**
     * Returns a persistent device id: the first call creates uuid.uid and stores the MD5 of a
     * random UUID, and later calls read that file back.
     */
    public static String loadDeviceId() {
        String device_id_str = "";
        App.ensureBaseDir();
        String file_path = App.BASE_DIR + "uuid.uid";

        File f = new File(file_path);
        if (!f.exists()) {
            try {
                // If creating or writing the file throws, the exception is printed and the empty
                // initial value is returned.
                f.createNewFile();
                device_id_str = md5(UUID.randomUUID().toString());
                FileUtils.writeFile(file_path, device_id_str);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            device_id_str = FileUtils.readFile(file_path);//读取设备号
        }
        Log.e("Util", "读取设备号" + device_id_str);
        return device_id_str;
    }

    // 小于10的数字前补0
    public static String formatTwoDigits(int num) {
        String num_str = String.valueOf(num);
        return num < 10 ? "0" + num_str : num_str;
    }

    /**
     * Returns true only when the object's "mid" string equals the given id; a missing "mid" throws
     * inside, is printed and yields false.
     */
    public static boolean isSameMeeting(JSONObject obj, String meeting_id_str) {
        try {
            if (obj.getString("mid").equals(meeting_id_str))
                return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds "1001 <deviceId> <package version>" plus the platform line separator; with a null
     * context both fields stay empty, giving "1001  " and the separator.
     */
    public static String format1001(Context context) {
        String device_id_str = "";
        String version_str = "";
        if ( context != null ) {
            device_id_str = loadDeviceId();
            version_str = getPackageVersion(context);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("1001 ");
        sb.append(device_id_str);
        sb.append(" ");
        sb.append(version_str);
        sb.append( System.getProperty("line.separator"));

        return sb.toString();
    }

    /**
     * Builds "1041 " followed by the id unchanged.
     */
    public static String format1041(String device_id_str) {

        StringBuilder sb = new StringBuilder();
        sb.append("1041 ");
        sb.append(device_id_str);

        return sb.toString();
    }

    /**
     * Returns "11002 " with a trailing space and no arguments.
     */
    public static String format11002() {
        StringBuilder sb = new StringBuilder();
        sb.append("11002 ");

        return sb.toString();
    }

    /**
     * Wraps the three values in a JSON object keyed serviceMsg, uid and username and prefixes
     * "1030 ".
     */
    public static String format1030( String uid_str, String username_str, String service_msg_str ) {
        JSONObject obj = new JSONObject();
        try {
            obj.put( "serviceMsg", service_msg_str );
            obj.put( "uid", uid_str );
            obj.put( "username", username_str );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "1030 " + obj.toString();
    }

    /*
     *if type == 2, params is sent as is
     */
    public static String format1012(JSONObject params, int type) {
        // For any type except 2 the params are nested as {"msg": params, "type": type}; for type 2
        // the params object's own JSON follows the code directly.
        StringBuilder sb = new StringBuilder();
        sb.append("1012 ");
        if ( type != 2 ) {
            JSONObject content_obj = new JSONObject();
            try {
                content_obj.put("msg", params);
                content_obj.put("type", type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sb.append(content_obj.toString());
        } else {
            sb.append(params.toString());
        }
        return sb.toString();
    }

    /**
     * Tokens go out as longitude, uid, latitude in that order, separated by single spaces, e.g.
     * "1016 116.3 u1 39.9".
     */
    public static String format1016(String longitude_str, String latitude_str, String uid_str ) {
        StringBuilder sb = new StringBuilder();
        sb.append("1016 ");
        sb.append(longitude_str);
        sb.append(" ");
        sb.append(uid_str);
        sb.append(" ");
        sb.append(latitude_str);

        return sb.toString();
    }

    /**
     * The page number comes before the meeting id: page 3 of meeting m7 gives "1010 3 m7".
     */
    public static String format1010( String meeting_id_str, int page_num ) {
        StringBuilder sb = new StringBuilder();
        sb.append("1010 ");
        sb.append(page_num);
        sb.append(" ");
        sb.append(meeting_id_str);

        return sb.toString();
    }

    /**
     * Packs one drawing or page-sync event into a JSON object after the "1009 " code.
     */
    public static String format1009(String meeting_id_str, String uid_str, int x, int y, int page_num, String intuid_str, String coordinate_str, String current_mapid, int color, int width, int type, int undo) {
        JSONObject json_obj = new JSONObject();
        try {
            // Only a non-empty coordinate string adds "val", and it must parse as a JSON array; a
            // parse failure throws before every later put, so the message becomes "1009 {}".
            if (!isEmptyString(coordinate_str)) {
                json_obj.putOpt("val", new JSONArray(coordinate_str));
            }
            json_obj.put("pagenum", page_num);
            json_obj.put("mid", meeting_id_str);
            json_obj.put("compereid", uid_str);
            json_obj.put("centralpoint_x", x);
            json_obj.put("centralpoint_y", y);
            json_obj.put("screenId", intuid_str);
            json_obj.put("type", type);
            json_obj.put("undo", undo);
            json_obj.put("fileId", current_mapid);
            json_obj.put("paintColor", color);
            json_obj.put("paintSize", width);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "1009 " + json_obj.toString();
    }

    /**
     * Builds "1005 " followed by the meeting id.
     */
    public static String format1005( String meeting_id_str ) {
        StringBuilder sb = new StringBuilder();
        sb.append("1005 ");
        sb.append(meeting_id_str);

        return sb.toString();
    }

    /**
     * Returns "1021 " plus the meeting id after logging a registration tag.
     */
    public static String format1021( String meetingid ) {
        Log.e("tag","注册信息00");
        return "1021 " + meetingid;
    }

    /**
     * The "1" after the code marks the form carrying the fixed header with the caller's object
     * under "para".
     */
    public static String format1007Para(JSONObject obj) {
        JSONObject json_obj = buildBaseObject();
        try {
            json_obj.put("para", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "1007 1 " + json_obj;
    }

    /**
     * The "2" after the code marks the typed form, {"msg": obj, "type": type}, with no base
     * header.
     */
    public static String format1007Typed(JSONObject obj, int type) {
        JSONObject json_obj = new JSONObject();
        try {
            json_obj.put("msg", obj);
            json_obj.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "1007 2 " + json_obj.toString();
    }

    /**
     * Uses the same header-plus-"para" body as format1007Para, appended directly after "1005 1".
     */
    public static String format1005Para( JSONObject para_obj ) {
        JSONObject obj = buildBaseObject();
        try {
            obj.put("para", para_obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "1005 1" + obj;
    }

    /**
     * Sends the header object with the caller's object under "para" after "1011 ".
     */
    public static String format1011( JSONObject para_obj ) {
        JSONObject obj = buildBaseObject();
        try {
            obj.put("para", para_obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "1011 " + obj;
    }

    /**
     * The "0" variant of 1007 carries no body at all.
     */
    public static String format1007Empty() {
        return "1007 0";
    }

    /**
     * Returns "1003 " followed by the object's JSON text.
     */
    public static String format1003( JSONObject obj ) {
        if ( obj.toString().length() == 0 )
            return "";

        StringBuilder sb = new StringBuilder();
        sb.append("1003 ");
        sb.append( obj.toString() );

        return sb.toString();
    }

    /**
     * Creates a new header object on each call with five constant fields; callers add their own
     * "para" to it, so no call sees another's changes.
     */
    protected static JSONObject buildBaseObject() {
        JSONObject base_obj = new JSONObject();
        try{
            base_obj.put(KEY_SOFTID, "com.paperless_phone" );
            base_obj.put(KEY_VERSION, "1");
            base_obj.put(KEY_DEVICE, "0000");
            base_obj.put(KEY_DEVICETYPE,"1");
            base_obj.put(KEY_SVC,"00001");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return base_obj;
    }

    /**
     * Returns -1 when the key is missing or JSON null, and also when the value cannot be read as
     * an int, because the caught exception leaves ret at -1.
     */
    public static int optInt(JSONObject obj, String name) {
        int ret = -1;
        if (obj.isNull(name))
            return ret;

        try {
            ret = obj.getInt(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns "" when the key is missing or JSON null; otherwise the value as a string.
     */
    public static String optString(JSONObject obj, String name) {
        String ret = "";
        if (obj.isNull(name))
            return ret;

        try {
            ret = obj.getString(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns "packageName versionCode+1", e.g. code 7 gives "com.x 8"; on any exception it
     * returns null.
     */
    public static String getPackageVersion(Context mContext)
    {
        String pkString = null;
        try {
            String pkName = mContext.getPackageName();
            int versionCode = mContext.getPackageManager().getPackageInfo( pkName, 0).versionCode;
            pkString = pkName + " " + (versionCode+1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return pkString;
    }

    /**
     * Writes one string into the private "client_info" preferences; commit writes synchronously,
     * and the class-level lock serialises this with the two getters.
     */
    public static synchronized void savePreference( Context ctx, String key, String value ) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences( "client_info", ctx.MODE_PRIVATE ).edit();
        editor.putString( key, value );
        editor.commit();
    }

    /**
     * Reads from the same "client_info" file, giving "" for a null context or an absent key.
     */
    public static synchronized String getPreference( Context ctx, String key ) {
        String ret_str = "";
        if ( ctx != null )
            ret_str = ctx.getSharedPreferences( "client_info", ctx.MODE_PRIVATE).getString( key, "" );

        return ret_str;
    }

    /**
     * Integer counterpart of getPreference, defaulting to 0 for a null context or an absent key.
     */
    public static synchronized int getIntPreference( Context ctx, String key ) {
        int ret_int = 0;
        if ( ctx != null )
            ret_int = ctx.getSharedPreferences( "client_info", ctx.MODE_PRIVATE).getInt( key, 0 );

        return ret_int;
    }

    // helper function to check string is empty
    public static boolean isEmptyString(String str) {
        // True for null or a zero-length string; any other string, including whitespace, returns
        // false.
        boolean ret = true;
        if (str != null && !str.isEmpty() && !str.equals(""))
            ret = false;

        return ret;
    }

    //解压 .zip文件
    public static File unzipFile(String filepath) {

        // Extracts a zip into a sibling directory named after the archive minus its last four
        // characters, e.g. /sdcard/a/doc.zip goes into /sdcard/a/doc.
        File file = new File(filepath);
        if (file.isFile() && file.exists()) {
            long fileLength = file.length();


            File dirPath = new File(file.getParent() + "/" + file.getName().substring(0, file.getName().length() - 4));//去掉扩展名的目录
            // Extraction only runs when that directory does not exist yet, so a second call on the
            // same archive writes nothing.
            if (!(dirPath.exists())
                    ) {
                dirPath.mkdirs();
                System.out.println("新建目录" + dirPath.getAbsolutePath());
                try {
                    ZipFile zip = new ZipFile(file);

                    Enumeration entries = zip.entries();

                    while (entries.hasMoreElements()) {

                        ZipEntry entry = (ZipEntry) entries.nextElement();

                        if (entry.isDirectory()) {//是文件夹
                            String dirstr = entry.getName();
                            // Directory entry names end with "/", so the last character is dropped
                            // before building the path.
                            dirstr = dirstr.substring(0, dirstr.length() - 1);
                            File fmakdir = new File(dirPath.getPath() + File.separator + dirstr);
                            if (isInsideDir(dirPath, fmakdir)) {
                                fmakdir.mkdirs();
                            }
                        } else {
                            String filePathStr = dirPath.getPath() + File.separator + entry.getName();
                            File f = new File(filePathStr);
                            // Entries whose resolved path leaves the target directory, e.g. names
                            // containing "../", are skipped and nothing is written for them.
                            if (!isInsideDir(dirPath, f)) {
                                continue;
                            }
                            // Parent folders are built from the "/"-separated entry name so nested
                            // files can be created even when the archive has no separate directory
                            // entries.
                            if (!(f.exists())) {
                                String filestr = entry.getName();
                                String[] paths = filestr.split("/");


                                String parentDirs = "";//得到前缀

                                for (int i = 0; i < paths.length - 1; i++) {
                                    parentDirs += paths[i] + File.separator;
                                }
                                String makeDir = dirPath.getPath() + File.separator + parentDirs;
                                File fmakdir = new File(makeDir);
                                fmakdir.mkdirs();
                            }

                            f.createNewFile();

                            InputStream is = zip.getInputStream(entry);// 压缩文件中该条目的输入流

                            FileOutputStream fos = new FileOutputStream(f);

                            int length = 0;

                            // The copy buffer is sized by the length of the whole archive file,
                            // not of the entry.
                            byte[] b = new byte[(int) fileLength];

                            try {
                                while ((length = is.read(b)) != -1) { // length 是读取长度  b 是字节数组装载的最大长度
                                    fos.write(b, 0, length);// 字节数组  字节数组开始 结束 字节数
                                }
                                fos.flush();
                            } catch (IOException e) {
                                // A failed copy is rethrown after both streams are closed in
                                // finally, and the outer catch prints it and stops the remaining
                                // entries.
                                throw e;
                            } finally {
                                fos.close();
                                is.close();
                            }

                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Results are only visible on disk; the method returns null.
        return null;
    }

    /**
     * Fills the caller's dialog with the progress layout showing the message and makes it
     * non-cancelable by back press or outside touch; a null dialog shows nothing.
     */
    public static void showProgressDialog(Context activity, String message,Dialog dialog) {

        if (dialog != null) {
            View view = LayoutInflater.from(activity).inflate(R.layout.activity_progress_data, null);
            TextView tvProgress = view.findViewById(R.id.tv_progress);
            tvProgress.setText(message);
            dialog.setContentView(view); //把自定样式的view加入
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(message);
            dialog.show();
        }
    }

    /**
     * Dismisses only a non-null dialog that is showing, so it can be called repeatedly.
     */
    public static void dismissDialog(Dialog dialog) {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 解压Zip文件
     *
     * @param zipFileName zip文件路径
     * @param outputDir   解压缩的目标目录
     */
    public static void extractZip(String zipFileName, String outputDir) {
        // Streams the archive entry by entry into outputDir; a missing zip file leaves the output
        // untouched.
        ZipInputStream inZip = null;
        RandomAccessFile outRaFile = null;
        try {
            // A trailing "/" is added because entry names are appended to this string directly.
            if (!outputDir.endsWith("/")) {
                outputDir += "/";
            }
            byte buffer[] = new byte[4096];
            int bytesRead = 0;
            File sourceZip = new File(zipFileName);
            // zip文件不存在时不解压
            if (sourceZip.exists()) {
                inZip = new ZipInputStream(new BufferedInputStream(
                        new FileInputStream(sourceZip)));
                ZipEntry entry = null;
                File curFile = null;
                File parent = null;
                while ((entry = inZip.getNextEntry()) != null) {
                    curFile = new File(outputDir + entry.getName());
                    // Entries that would land outside outputDir are closed and skipped.
                    if (!isInsideDir(new File(outputDir), curFile)) {
                        inZip.closeEntry();
                        continue;
                    }
                    if (entry.isDirectory()) {
                        curFile.mkdirs();
                    } else {
                        parent = curFile.getParentFile();
                        // Missing parent folders are created here, since an entry may arrive
                        // before any directory entry for its folder.
                        if (!parent.exists() || !parent.isDirectory()) {
                            parent.mkdirs();
                        }
                        try {
                            outRaFile = new RandomAccessFile(curFile, "rw");
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (null != outRaFile) {
                                // Truncates any existing file so a shorter new entry does not
                                // leave old trailing bytes.
                                outRaFile.setLength(0);
                                // read on the zip stream returns data only for the current entry,
                                // so this loop copies exactly one entry.
                                while ((bytesRead = inZip.read(buffer)) > 0) {
                                    outRaFile.write(buffer, 0, bytesRead);
                                }
                                bytesRead = 0;
                                outRaFile.close();
                            } else {
                                //此时Android出现文件读取异常,直接读完,不写入本地文件
                                while (inZip.read(buffer) > 0) {

                                }
                            }
                        }
                    }
                    // Closing each entry advances the stream to the next header before
                    // getNextEntry is called.
                    inZip.closeEntry();
                }
            }

            System.gc();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            // Both streams are closed again here so an IOException mid-extraction does not leave
            // them open.
            if (null != inZip) {
                try {
                    inZip.close();
                    inZip = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != outRaFile) {

                try {
                    outRaFile.close();
                    outRaFile = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    // 判断目标文件是否位于指定目录之内
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        // Canonical paths resolve "..", "." and symbolic links before comparison.
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The separator is added so a sibling like /data/out2 does not pass as inside /data/out;
        // the base itself also counts as inside.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Scales by screen density and rounds to nearest: 10.3 dp at density 2.0 gives 20.6 + 0.5 =
     * 21.1, cast to 21 px.
     */
    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;

        return (int) (dp * scale + 0.5f);
    }


    /**
     * Returns the first address that is neither loopback nor link-local in interface enumeration
     * order; it may be IPv4 or IPv6.
     */
    public static String getLocalIpAddress() {

        try {

            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements(); ) {

                NetworkInterface intf = (NetworkInterface) en.nextElement();

                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements(); ) {

                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress()
                            && !inetAddress.isLinkLocalAddress()) {

                        return inetAddress.getHostAddress();

                    }

                }

            }

        } catch (SocketException ex) {

        }

        // Returned when no address qualifies or the interfaces cannot be listed.
        return "";

    }

    // 参数：被压缩的文件名  压缩文件名
    public static void zipFile(String srcfile, String zipfile) throws IOException {
        // 创建Zip包
        ZipOutputStream outZip = new ZipOutputStream(
                new FileOutputStream(zipfile));
        // 要压缩的文件
        File file = new File(srcfile);
        // Entry names are made relative to the source's parent, so zipping /x/docs yields entries
        // starting "docs/".
        addToZip(file.getParent() + File.separator, file.getName(), outZip);

        // 关闭Zip包
        outZip.finish();
        // finish writes the archive's central directory, and close then releases the file stream.
        outZip.close();
        Log.e("tag","压缩文件流关闭");
    }


    // 将文件或目录写入压缩包
    private static void addToZip(String srcPath,String filename, ZipOutputStream zos) throws IOException {
        // Adds one file, or recursively a directory tree, to the open stream; srcPath stays fixed
        // while filename grows, keeping entry names relative.
        if (zos != null) {
            File file = new File(srcPath + filename);
            if (file.isFile()) {
                // 拿到Zip包内的Entry对象
                ZipEntry entry = new ZipEntry(filename);
                // 打开要压缩的文件
                FileInputStream fis = new FileInputStream(file);
                // 将目标文件Entry对象存入zos
                zos.putNextEntry(entry);
                int len = -1;
                // Files are copied in chunks of up to 100000 bytes.
                byte[] buffer = new byte[100000];
                // 开始写入到压缩包
                while ((len = fis.read(buffer)) != -1) {
                    zos.write(buffer, 0, len);
                }
                // 关闭读入流
                fis.close();
                // 存入
                zos.closeEntry();

            } else {
                // file是目录时
                String childNames[] = file.list();
                // 目录非空
                if (childNames.length > 0) {
                    // Each child recurses with its relative name, so nested files keep their
                    // folder path inside the archive.
                    for (int i = 0; i < childNames.length; i++) {
                        // 目录树递归下去
                        addToZip(srcPath , filename + File.separator + childNames[i], zos);
                    }
                }
                // 空目录
                else {
                    // An empty directory gets an entry whose name ends in a separator so it still
                    // appears when extracted.
                    ZipEntry zipEntry = new ZipEntry(filename + File.separator);
                    zos.putNextEntry(zipEntry);
                    zos.closeEntry();// 关闭这个目录
                }
            }
        }
    }

    /**
     * 检查顶端Activity的类名中是否包含给定的名字
     *
     * @param activityName 要查找的名字
     * @return 顶端Activity的类名包含该名字时为true
     */
    public static boolean isTopActivity( String activityName ,Context mContext) {

        //值：1代表，获取最近1个，也就是顶端的那个
        List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);

        // Asks for only the most recent task and compares the short class name of its top
        // activity.
        String topActivityName = null;
        if (null != tasks) {
            topActivityName = tasks.get(0).topActivity.getShortClassName();
        }
        // Returns false when no top activity name is found, before the argument is even checked.
        if (TextUtils.isEmpty(topActivityName)) {
            return false;
        }

        // An empty search name throws IllegalArgumentException, since any name would otherwise
        // contain it.
        if (TextUtils.isEmpty(activityName)) {
            throw new IllegalArgumentException();
        }
        //检查ShortClassName中是否有activtion名字
        return topActivityName.contains(activityName);
    }
}
