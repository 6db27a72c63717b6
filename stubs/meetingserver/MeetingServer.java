// Stand-in for the meeting server the paperless tablets talk to: TCP line protocol, HTTP api and files.
package meetingserver;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class MeetingServer {
    static final Charset UTF8 = Charset.forName("UTF-8");
    final File dataDir;
    JSONObject data;
    private ServerSocket tcp;
    private HttpServer http;
    private final List<Client> clients = new CopyOnWriteArrayList<Client>();

    /** Starts both servers; a port of 0 picks a free one. dataDir keeps data.json, the sample files and uploads. */
    public static MeetingServer start(int tcpPort, int httpPort, File dataDir) throws IOException {
        System.setProperty("java.awt.headless", "true");
        final MeetingServer s = new MeetingServer(dataDir);
        s.tcp = new ServerSocket(tcpPort);
        s.http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        s.http.createContext("/", new HttpApi(s));
        s.http.setExecutor(Executors.newCachedThreadPool());
        s.http.start();
        Thread t = new Thread(new Runnable() {
            public void run() {
                s.acceptLoop();
            }
        }, "meetingserver-tcp");
        t.setDaemon(true);
        t.start();
        return s;
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        try {
            tcp.close();
        } catch (IOException e) {
            // already closed
        }
        for (Client c : clients) c.close();
        http.stop(0);
    }

    /** The operator's line, sent as is to every connected client. */
    public void sendToAll(String line) {
        for (Client c : clients) c.send(line);
    }

    /** Runs alone: args tcpPort httpPort dataDir (defaults 9394 8080 meetingserver-data); each stdin line goes to every client. */
    public static void main(String[] args) throws Exception {
        int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 9394;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        File dir = new File(args.length > 2 ? args[2] : "meetingserver-data");
        MeetingServer s = start(tcpPort, httpPort, dir);
        System.out.println("meeting server: tcp " + s.tcpPort() + ", http " + s.httpPort() + ", data " + dir.getAbsolutePath()
                + "; type a line to send it to every client");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().length() > 0) {
                s.sendToAll(line.trim());
                System.out.println("sent to " + s.clients.size() + " client(s): " + line.trim());
            }
        }
        Thread.currentThread().join();
    }

    MeetingServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        File f = new File(dataDir, "data.json");
        if (!f.exists()) Files.write(f.toPath(), readSeed());
        try {
            data = new JSONObject(new String(Files.readAllBytes(f.toPath()), UTF8));
            makeSamples();
        } catch (JSONException e) {
            throw new IOException("bad data file " + f, e);
        }
    }

    /** The seed data file: stubs/meetingserver/data.json from the working directory, else from the class path. */
    private static byte[] readSeed() throws IOException {
        File src = new File("stubs/meetingserver/data.json");
        if (src.exists()) return Files.readAllBytes(src.toPath());
        InputStream in = MeetingServer.class.getResourceAsStream("data.json");
        if (in == null) throw new IOException("stubs/meetingserver/data.json not found");
        return readAll(in);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    synchronized void save() {
        try {
            Files.write(new File(dataDir, "data.json").toPath(), data.toString(2).getBytes(UTF8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    String project() {
        return data.optString("project", "paperless");
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Finds the object in array whose key equals value, or null. */
    static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null && o.optString(key).equals(value)) return o;
        }
        return null;
    }

    JSONObject user(String uid) {
        return find(data.optJSONArray("users"), "uid", uid);
    }

    JSONObject meeting() {
        return data.optJSONObject("meeting");
    }

    /** A file the app downloads: the path with an optional leading project name, below files/ or uploads/ of dataDir. */
    File resolve(String urlPath) throws IOException {
        String rel = urlPath.replaceFirst("^/+", "");
        if (rel.startsWith(project() + "/")) rel = rel.substring(project().length() + 1);
        if (!rel.startsWith("files/") && !rel.startsWith("uploads/")) return null;
        File f = new File(dataDir, rel);
        if (!f.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator)) return null;
        return f.isFile() ? f : null;
    }

    /** Path (below dataDir, as the app asks for it) of a meeting file's download. */
    static String filePath(JSONObject file) {
        return "files/meeting/" + file.optString("convert_name") + "." + file.optString("convert_type");
    }

    // ---- sample files, made from the data when absent ----

    private void makeSamples() throws IOException, JSONException {
        JSONArray topics = meeting().optJSONArray("topics");
        for (int i = 0; topics != null && i < topics.length(); i++) {
            JSONArray files = topics.getJSONObject(i).optJSONArray("files");
            for (int j = 0; files != null && j < files.length(); j++) {
                JSONObject file = files.getJSONObject(j);
                File f = new File(dataDir, filePath(file));
                if (f.exists()) continue;
                f.getParentFile().mkdirs();
                if (file.optString("convert_type").equals("dtq")) {
                    makeDtq(f, file);
                } else {
                    // a short stand-in video: an mp4 file-type box padded to 20 s at the player stand-in's 1 Mbit/s
                    byte[] head = "\0\0\0\u0018ftypisom\0\0\0\u0001isommp41".getBytes("ISO-8859-1");
                    Files.write(f.toPath(), java.util.Arrays.copyOf(head, 20 * 125000));
                }
            }
        }
        JSONArray library = data.optJSONArray("library");
        for (int i = 0; library != null && i < library.length(); i++) {
            JSONArray files = library.getJSONObject(i).optJSONArray("files");
            for (int j = 0; files != null && j < files.length(); j++) {
                JSONObject file = files.getJSONObject(j);
                File f = new File(dataDir, libraryPath(file));
                if (f.exists()) continue;
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), file.optString("text").getBytes(UTF8));
            }
        }
        String inst = data.getJSONObject("version").optString("inst_path");
        File apk = new File(dataDir, inst.startsWith(project() + "/") ? inst.substring(project().length() + 1) : inst);
        if (!apk.exists()) {
            apk.getParentFile().mkdirs();
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write(("update package " + data.getJSONObject("version").optString("inst_version")).getBytes(UTF8));
            zip.close();
        }
    }

    static String libraryPath(JSONObject file) {
        String title = file.optString("title");
        int dot = title.lastIndexOf('.');
        return "files/public/" + file.optString("id") + (dot >= 0 ? title.substring(dot) : "");
    }

    /** A .dtq: a zip of page images named <convert_name>_1, _2, ... */
    private static void makeDtq(File f, JSONObject file) throws IOException {
        String name = file.optString("convert_name");
        int pages = file.optInt("pages", 1);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
        for (int p = 1; p <= pages; p++) {
            BufferedImage img = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 600, 800);
            g.setColor(new Color(60, 90, 160));
            g.drawRect(20, 20, 559, 759);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
            g.drawString(name, 60, 120);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
            if (g.getFont().canDisplayUpTo(file.optString("name")) < 0) g.drawString(file.optString("name"), 60, 180);
            g.drawString("Page " + p + " / " + pages, 60, 400);
            g.dispose();
            zip.putNextEntry(new ZipEntry(name + "_" + p));
            ImageIO.write(img, "png", zip);
            zip.closeEntry();
        }
        zip.close();
    }

    // ---- TCP ----

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                final Client c = new Client(tcp.accept());
                clients.add(c);
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        c.readLoop();
                    }
                }, "meetingserver-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** Sends line to every client except one (null: to all). */
    void relay(Client except, String line) {
        for (Client c : clients) {
            if (c != except) c.send(line);
        }
    }

    /** Answers one client line; see the list in the report / README. */
    void handle(Client c, String line) throws JSONException {
        String[] f = line.split(" ");
        String code = f[0];
        if (code.equals("1001")) {
            c.deviceId = f.length > 1 ? f[1] : "";
            c.send("1001 " + (c.deviceId.length() > 0 ? c.deviceId : "0"));
        } else if (code.equals("11002")) {
            JSONObject cfg = new JSONObject(data.optJSONObject("config").toString());
            cfg.put("Paperlesscede", project());
            c.send("11002 " + cfg.toString());
        } else if (code.equals("1016")) {
            c.send(login(c, f));
        } else if (code.equals("1010") && f.length > 2) {
            String status = f[1];
            setSign(f[2], status.equals("1") || status.equals("2") ? "1" : "0");
            c.send("9999 0");
        } else if (code.equals("1021") || code.equals("1014")) {
            relay(null, line);
        } else if (code.equals("1030") && f.length > 1) {   // call service: stamped with its time and status 0 (new)
            JSONObject call = new JSONObject(line.substring(5));
            call.put("st", now());
            call.put("status", "0");
            relay(c, "1030 " + call.toString());
            c.send("9999 0");
        } else if (code.matches("1003|1005|1007|1009|1011|1012|1030|1041")) {
            relay(c, line);
            c.send("9999 0");
        } else {
            c.send("9999 0");
        }
    }

    /** "1016 <username> <uid> <password>": the password is checked against the user with that uid. */
    private synchronized String login(Client c, String[] f) {
        JSONObject u = user(f.length > 2 ? f[2] : "");
        if (u == null) return "1016 0 用户不存在";
        if (!u.optString("password").equals(f.length > 3 ? f[3] : "")) return "1016 0 密码错误";
        c.uid = u.optString("uid");
        return "1016 1";
    }

    synchronized void setSign(String uid, String status) throws JSONException {
        JSONObject p = find(meeting().optJSONArray("participants"), "uid", uid);
        if (p == null) return;
        p.put("sign_status", status);
        p.put("sign_time", status.equals("1") ? now() : "");
        save();
    }

    class Client {
        final Socket socket;
        final OutputStream out;
        String deviceId = "";
        String uid = "";

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void readLoop() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF8));
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0) continue;
                    try {
                        handle(this, line);
                    } catch (Exception e) {
                        e.printStackTrace();
                        send("9999 0");
                    }
                }
            } catch (IOException e) {
                // client gone
            }
            close();
        }

        synchronized void send(String line) {
            try {
                out.write((line + "\r\n").getBytes(UTF8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
