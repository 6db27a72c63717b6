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
            server = MeetingServer.start(0, 0, Files.createTempDirectory("meeting-server").toFile());
            Host.prepare(this);
            deleteAll(new File(BASE_DIR));
            new File(BASE_DIR).mkdirs();
            try (FileOutputStream out = new FileOutputStream(IP_FILE)) {
                out.write(("{\"ip\":\"127.0.0.1\",\"http\":\"" + server.httpPort() + "\",\"port\":" + server.tcpPort() + "}").getBytes("UTF-8"));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteAll(c);
        f.delete();
    }
}
