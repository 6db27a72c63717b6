package com.brilemex.paperless;

import com.brilemex.paperless.app.App;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import meetingserver.MeetingServer;

/** The app as tests and the start run it: empty storage, a fresh meeting-server stand-in on loopback, ip.txt pointing at it. */
public class TestApp extends App {
    public static MeetingServer server;

    @Override
    public void onCreate() {
        try {
            if (server != null) server.stop();
            // -Dserver=TCP:HTTP points the app at a stand-in already running (for a second tablet)
            String[] ports = System.getProperty("server", "").split(":");
            server = ports.length == 2 ? null : MeetingServer.start(0, 0, Files.createTempDirectory("meeting-server").toFile());
            int tcp = server == null ? Integer.parseInt(ports[0]) : server.tcpPort();
            String http = server == null ? ports[1] : String.valueOf(server.httpPort());
            Host.prepare(this);
            deleteAll(new File(BASE_DIR));
            new File(BASE_DIR).mkdirs();
            try (FileOutputStream out = new FileOutputStream(IP_FILE)) {
                out.write(("{\"ip\":\"127.0.0.1\",\"http\":\"" + http + "\",\"port\":" + tcp + "}").getBytes("UTF-8"));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        Host.shutDown();
        if (server != null) server.stop();
        server = null;
        super.onTerminate();
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteAll(c);
        f.delete();
    }
}
