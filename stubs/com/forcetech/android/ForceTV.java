/*
 * Stand-in for the ForceTV P2P client library (com.forcetech.android.ForceTV). It runs the local
 * client's HTTP interface on 127.0.0.1:9906 and relays the switched channel's stream from its
 * FCCS server over plain HTTP instead of P2P.
 */
package com.forcetech.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.SecureRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ForceTV {

    private static final int PORT = 9906;
    private static final String KEY_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static boolean sStarted = false;
    private static String sLocalKey;

    // The current channel; health: 0 none, 1 relay failed, 2 switched, 3 relaying bytes.
    private static String sChanId = "";
    private static String sChanServer = "";
    private static String sChanUser = "";
    private static int sHealth = 0;
    private static long sBytes = 0;

    /** Starts the local client once per process; a port already in use is only logged. */
    public void initForceClient() {
        start();
    }

    private static synchronized void start() {
        if (sStarted)
            return;
        sStarted = true;
        SecureRandom random = new SecureRandom();
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 32; i++)
            key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        sLocalKey = key.toString();

        // The server is created on a daemon thread so that its dispatcher thread is a daemon too
        // and does not keep the process alive.
        Thread starter = new Thread() {
            @Override
            public void run() {
                try {
                    HttpServer server = HttpServer.create(
                            new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
                    server.createContext("/", new ClientHandler());
                    server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, "ForceTV");
                            t.setDaemon(true);
                            return t;
                        }
                    }));
                    server.start();
                } catch (IOException e) {
                    System.err.println("ForceTV: cannot listen on port " + PORT + ": " + e);
                }
            }
        };
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String param(String query, String name) {
        if (query == null)
            return "";
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name))
                return pair.substring(eq + 1);
        }
        return "";
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static class ClientHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                String path = ex.getRequestURI().getRawPath();
                String query = ex.getRequestURI().getRawQuery();
                if (path.equals("/api")) {
                    api(ex, param(query, "func"));
                } else if (path.equals("/cmd.xml") && param(query, "cmd").equals("switch_chan")) {
                    switchChan(ex, param(query, "id"), param(query, "server"), param(query, "userid"));
                } else {
                    relay(ex, path.substring(1));
                }
            } finally {
                ex.close();
            }
        }

        private void api(HttpExchange ex, String func) throws IOException {
            if (func.equals("get_local_key")) {
                reply(ex, 200, "<result>success</result>\n<localkey val=\"" + sLocalKey + "\"/>\n");
            } else if (func.equals("stop_chan")) {
                synchronized (ForceTV.class) {
                    sChanId = "";
                    sChanServer = "";
                    sHealth = 0;
                    sBytes = 0;
                }
                reply(ex, 200, "<result>success</result>\n");
            } else if (func.equals("query_chan_data_info")) {
                String body;
                synchronized (ForceTV.class) {
                    body = "<chan_data_info>\n<result>success</result>\n<id>" + sChanId
                            + "</id>\n<server>" + sChanServer + "</server>\n<health>" + sHealth
                            + "</health>\n<bytes>" + sBytes + "</bytes>\n</chan_data_info>\n";
                }
                reply(ex, 200, body);
            } else {
                reply(ex, 404, "<result>unknown func</result>\n");
            }
        }

        private void switchChan(HttpExchange ex, String id, String server, String user) throws IOException {
            if (id.equals("") || server.equals("")) {
                reply(ex, 200, "<result>failed</result>\n");
                return;
            }
            synchronized (ForceTV.class) {
                sChanId = id;
                sChanServer = server;
                sChanUser = user;
                sHealth = 2;
                sBytes = 0;
            }
            reply(ex, 200, "<result>success</result>\n");
        }

        /**
         * Serves "<id>.<format>" of the switched channel from http://<server>/<id>.<format>, handing
         * on the userid that came with the switch.
         */
        private void relay(HttpExchange ex, String file) throws IOException {
            int dot = file.lastIndexOf('.');
            String id;
            String server;
            String user;
            synchronized (ForceTV.class) {
                id = sChanId;
                server = sChanServer;
                user = sChanUser;
            }
            if (dot <= 0 || id.equals("") || !file.substring(0, dot).equals(id)) {
                reply(ex, 404, "<result>not found</result>\n");
                return;
            }

            HttpURLConnection conn = null;
            try {
                // Default proxy settings apply, as the server is a name the app was given.
                conn = (HttpURLConnection) new URL("http://" + server + "/" + file + "?userid=" + user).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(15000);
                int code = conn.getResponseCode();
                if (code != 200) {
                    setHealth(id, 1);
                    reply(ex, code == 404 ? 404 : 502, "<result>source error " + code + "</result>\n");
                    return;
                }
                String type = conn.getContentType();
                if (type != null)
                    ex.getResponseHeaders().set("Content-Type", type);
                long length = conn.getContentLengthLong();
                ex.sendResponseHeaders(200, length > 0 ? length : 0);
                InputStream in = conn.getInputStream();
                OutputStream out = ex.getResponseBody();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    out.flush();
                    synchronized (ForceTV.class) {
                        if (!id.equals(sChanId))
                            break;
                        sBytes += n;
                        sHealth = 3;
                    }
                }
                in.close();
                out.close();
            } catch (IOException e) {
                // The source failed before any reply, or the player hung up mid-stream.
                if (ex.getResponseCode() == -1) {
                    setHealth(id, 1);
                    reply(ex, 502, "<result>source error</result>\n");
                }
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
        }

        private void setHealth(String id, int health) {
            synchronized (ForceTV.class) {
                if (id.equals(sChanId))
                    sHealth = health;
            }
        }
    }
}
