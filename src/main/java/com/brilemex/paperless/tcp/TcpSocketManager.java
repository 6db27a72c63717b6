/*
 * Keeps one process-wide socket to the server at App.serverIp and App.serverPort, reads it line by
 * line, and passes each line and each connection change to the registered TcpListener objects.
 * connect() does nothing until connecting is true. It then closes any current socket and queues
 * the single reusable ConnectTask on a one-thread executor, so attempts run one after another.
 * ConnectTask waits, connects and loops on reads. On end of stream, two failures in a row or a
 * connect error, it closes the socket and reaches connect() again, either directly or through
 * ReconnectListener.
 */
package com.brilemex.paperless.tcp;

import android.util.Log;

import com.brilemex.paperless.app.App;
import com.brilemex.paperless.util.ProtocolUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TcpSocketManager implements TcpListener {
    private static String  TAG = "TCPSingleManger";
    private static TcpSocketManager instance = new TcpSocketManager();
    private BufferedReader reader;
    private PrintStream printWriter;

    /**
     * Must be set true by a caller before connect() opens anything; connect() itself does not
     * change it.
     */
    public boolean connecting = false;


    /**
     * One worker thread, so a queued ConnectTask runs only after the current one returns.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    ConnectTask connectTask = new ConnectTask();
    private Socket socket = null;

    private List<TcpListener> listeners = new LinkedList<>();
    private String pendingHost = null;
        private boolean paused = false;
        /**
         * Copied from App in connect(); ReconnectListener and ConnectTask read these copies, so a
         * retry uses the last address connect() accepted.
         */
        private String host = "";
        private int port = 0;
        private boolean reconnectOnError = true;



    private TcpSocketManager(){
        // Added first, so with newest-first dispatch it sees each event last, and only if no later
        // listener returned true.
        addListener(new ReconnectListener());
    }

    private final class ReconnectListener implements TcpListener{

        @Override
        public boolean onEvent(Event status, Object data) {
            switch (status) {
                case ERROR:
                case FINAL:

                    // ERROR and FINAL both start a new connect() when an address is known;
                    // returning false means it never stops dispatch.
                    if (reconnectOnError && !ProtocolUtil.isEmptyString(host) && port!=0) {

                            connect();
                        Log.e(TAG," 重连  ip: "+host+" port :"+port);

                    }
                    break;

                default:
                    break;
            }
            return false;
        }
    }

    public static TcpSocketManager getInstance(){
        return instance;
    }

    public void addListener(TcpListener listener){
        if(listener != null){
            listeners.add(listener);
        }
    }

    public void removeListener(TcpListener listener){
        listeners.remove(listener);
    }

    @Override
    public boolean onEvent(Event status, Object data){

        int size = listeners.size();
        if(size > 0){
            // Walks from the most recently added listener to the oldest and stops at the first
            // that returns true; the method itself always returns false.
            for(int i = size - 1;i >= 0;i --){
                TcpListener listener = listeners.get(i);
                if(listener.onEvent(status, data)){
                    return false;
                }
            }
        }
        Log.e(TAG,"socketListener.size(): "+size);
        return false;
    }
    public synchronized void sendMessage(String data){
        try {
            // Drops the message when there is no connected socket or the text is empty. Otherwise
            // the text is trimmed and ended with CRLF, so " 1001 x\n" goes out as "1001 x\r\n".
            if(socket!=null && socket.isConnected() && data!=null && !"".equals(data)){
                Log.e(TAG,"发送1="+data.trim());
                String string = data.trim()+"\r\n";
                // A new PrintStream wraps the socket output on each call and is kept so
                // closeSocket can close it; print encodes with the platform default charset.
                printWriter = new PrintStream(socket.getOutputStream());

                printWriter.print(new String(string.getBytes("UTF-8"),"UTF-8"));
                printWriter.flush();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing the PrintStream closes the socket's output stream and with it the socket. A readLine
     * blocked in ConnectTask then throws and finds socket null.
     */
    public void closeSocket(){
        reader = null;
        if (printWriter!=null){
            printWriter.close ();
        }
        printWriter = null;
        if (socket != null){
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        socket = null;
    }



    private final class ConnectTask implements Runnable{
        private boolean running = false;

        @Override
        public synchronized void run() {
            try {
                synchronized (this){
                    this.wait(2000);

                }
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }


            try {
                socket = new Socket(host, port); // port Socket 端口号

                socket.setReuseAddress(true);
                // Reads block for at most eight seconds; a timeout shows up as an exception in the
                // loop below and counts as a failure.
                socket.setSoTimeout(8 * 1000);
                // CONNECTION is dispatched before the reader exists, so login goes out as soon as
                // the socket is open.
                onEvent(TcpListener.Event.CONNECTION, null);
                Log.e(TAG,"ip: "+host+" port :"+port);
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String line = null;
                // 连续失败次数，达到2次即断开并重连
                int failures = 0;
                // For example, a timeout with a successful heartbeat makes failures 1, and a
                // second timeout makes it 2, so the finally block closes and reconnects. A failed
                // heartbeat write adds the second count at once. Any received line resets it to 0.
                while (failures  < 2) {
                    try {
                        line = reader.readLine(); // 读取数据
                        if (line != null) {
                            failures = 0;
                            onEvent(TcpListener.Event.SUCCESS, line);
                            Log.e(TAG,"打印返回数据="+line);
                        } else {
                            // the server closed the connection: end the loop and reconnect
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        failures++;
                        try {
                            // Null when closeSocket ran elsewhere; the task then stops, though the
                            // finally block still reconnects if the count has reached two.
                            if (socket == null){
                                return;
                            }
                            // 发送心跳
                            socket.getOutputStream().write("9999 0\r\n".getBytes("UTF-8"));
                        } catch (IOException e1) {
                            failures++;
                        }
                        Log.e(TAG,"index="+failures);
                    } finally {
                        if (failures >=2){
                            Log.e(TAG,"网络断了");
                            closeSocket();
                            connect();
                            // Returns so the code after the loop does not close and reconnect a
                            // second time.
                            return;
                        }
                    }


                }
                // Reached when the server ends the stream; this reconnects directly without
                // dispatching ERROR.
                Log.e(TAG,"网络断了");
                closeSocket();
                connect();

            }  catch (ConnectException e) {
                e.printStackTrace();
                Log.e(TAG,"网络断了1");
                closeSocket();
                // For a refused connection, listeners get ERROR, and ReconnectListener queues the retry.
                onEvent(TcpListener.Event.ERROR,e);
            }catch (UnknownHostException e) {
                e.printStackTrace();
                Log.e(TAG,"网络断了2");
                // Unknown hosts and other I/O errors dispatch ERROR without calling closeSocket,
                // so ReconnectListener still retries.
                onEvent(TcpListener.Event.ERROR,e);
            } catch (IOException e) {

                e.printStackTrace();
                Log.e(TAG,"网络断了3");
                onEvent(TcpListener.Event.ERROR,e);

            }
        }
    }



    public synchronized void connect() {
        // Returns before touching host and port when no server address is set, so earlier values
        // stay for ReconnectListener.
        if (ProtocolUtil.isEmptyString(App.serverIp)) return;
        host = App.serverIp;
        port = App.serverPort;
        if (connecting) {
            // Even after the copy, a zero port stops the attempt.
            if (ProtocolUtil.isEmptyString(host) || port == 0) {
                return;
            } else {
                Log.e("tag","开始连接服务器！");
                closeSocket();
                // The same ConnectTask is reused; its synchronized run and the one-thread executor
                // keep runs from overlapping.
                executor.execute(connectTask);
            }
        }

    }
}
