/*
 * Receives image and video files sent from a phone on the same network. show starts an HttpServer
 * on a free port, under a path made of a random hex key, and opens a window with the address as a
 * QR code and as text. The page served there posts each picked file separately. handle saves each
 * file in the import folder through receive, then adds it to the current folder on the event
 * thread. Closing the window stops the server, and only one window exists at a time.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.dnd.DnDConstants;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.milenix.component.JQRComponent;

import se.dradedex.milenix.Msg;
import se.dradedex.net.NetUtil;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;

/**
 * Receives images from a phone on the same network: a small web server, whose address the user
 * opens on the phone by scanning the QR code shown, serves a page to pick files with; each file
 * sent is saved in the import folder and added to the current folder. The address holds a random
 * key, so only who sees the code can send files. The server runs while its window is open.
 */
public class FileReceivingServer {

    /**
     * The open window, or null when none is open; static so that every explorer shares it.
     */
    private static JDialog dialog;

    private final MileNixExplorer context;
    private final HttpServer server;
    private final String key;
    /**
     * One worker thread, so requests are handled one after another and receive never picks names
     * for two files at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private FileReceivingServer(MileNixExplorer context, int port) throws IOException {
        this.context = context;
        byte[] bytes = new byte[12];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two hex digits, 0x0a giving "0a", so the 12 bytes make a
            // 24-character key.
            sb.append(String.format("%02x", b));
        }
        key = sb.toString();
        // Port 0 lets the system pick a free port; getURL reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress(port), 0);
        // Only request paths that begin with "/" plus the key reach handle.
        server.createContext("/" + key, this::handle);
        server.setExecutor(executor);
    }

    /**
     * Starts a server on any free port and shows its address, until the window is closed.
     */
    public static void show(MileNixExplorer context) {
        // A second call brings the open window forward instead of starting another server.
        if (dialog != null) {
            dialog.toFront();
            return;
        }
        try {
            FileReceivingServer receiver = new FileReceivingServer(context, 0);
            receiver.server.start();
            String url = receiver.getURL(NetUtil.getLocalHostAddress());
            dialog = new JDialog(context.parent, Msg.get("ui.addFromPhone"), false);
            JPanel panel = new JPanel(new BorderLayout(0, 10));
            panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
            panel.add(new JLabel(Msg.get("ui.scanToSendImages"), SwingConstants.CENTER), BorderLayout.NORTH);
            panel.add(new JQRComponent(url), BorderLayout.CENTER);
            panel.add(new JLabel(url, SwingConstants.CENTER), BorderLayout.SOUTH);
            dialog.setContentPane(panel);
            // Disposing fires windowClosed, which stops the server and clears dialog, so the next
            // show starts a new server.
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    receiver.stop();
                    dialog = null;
                }
            });
            dialog.pack();
            dialog.setLocationRelativeTo(context.parent);
            dialog.setVisible(true);
        } catch (IOException ex) {
            Debug.showFriendlyErrorDialog(context, ex);
        }
    }

    /**
     * The address of the upload page on the given host.
     */
    String getURL(String host) {
        return "http://" + host + ":" + server.getAddress().getPort() + "/" + key + "/";
    }

    void stop() {
        // Stops at once without waiting for open exchanges; shutdown still lets a running task
        // finish.
        server.stop(0);
        executor.shutdown();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Cuts off "/" plus the key: "/KEY/upload/a%20b.jpg" becomes "/upload/a%20b.jpg".
            String path = exchange.getRequestURI().getRawPath().substring(key.length() + 1);
            if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/upload/")) {
                // The name is URL-decoded and then reduced to its last path element, so "x/y.jpg"
                // becomes "y.jpg".
                String name = new File(URLDecoder.decode(path.substring("/upload/".length()), StandardCharsets.UTF_8)).getName();
                File file = receive(exchange.getRequestBody(), name);
                // The Swing explorer is only touched on the event thread, not on the server's
                // worker thread.
                SwingUtilities.invokeLater(() -> {
                    context.explorer.closestObject = null;
                    context.explorer.handleFileAdd(Collections.singletonList(file), DnDConstants.ACTION_MOVE, true);
                });
                respond(exchange, 200, "text/plain", "OK");
            } else if ("GET".equals(exchange.getRequestMethod()) && (path.isEmpty() || path.equals("/"))) {
                respond(exchange, 200, "text/html; charset=utf-8", page());
            } else {
                respond(exchange, 404, "text/plain", "Not found");
            }
        } finally {
            // The exchange is closed whatever happens, including when saving or responding throws.
            exchange.close();
        }
    }

    /**
     * Saves a sent file in the import folder, under a name not yet taken there.
     */
    File receive(InputStream in, String name) throws IOException {
        File dir = IO.IMPORT_DIR;
        dir.mkdirs();
        // "" becomes "image" and ".jpg" becomes "image.jpg", so a name never starts with a dot.
        if (name.isEmpty() || name.startsWith(".")) {
            name = "image" + name;
        }
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        for (int i = 2; file.exists(); i++) {
            // If "photo.jpg" is taken, this tries "photo-2.jpg", then "photo-3.jpg"; a name
            // without an extension gets "-2" at its end.
            file = new File(dir, dot > 0 ? name.substring(0, dot) + "-" + i + name.substring(dot) : name + "-" + i);
        }
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        // The length sent is in bytes, which differs from the string length when the body has
        // multi-byte characters.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The upload page: the files picked are sent one by one, each as the body of a POST.
     */
    private static String page() {
        // The page posts the picked files one at a time, awaiting each; it shows "n / total" while
        // sending and clears the input at the end.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
            + "<title>MileNix</title></head><body style=\"font-family:sans-serif;text-align:center\">"
            + "<h2>" + escape(Msg.get("ui.addFromPhone")) + "</h2>"
            + "<input id=\"f\" type=\"file\" multiple accept=\"image/*,video/*\">"
            + "<p id=\"s\"></p><script>"
            + "document.getElementById('f').onchange=async function(){"
            + "var s=document.getElementById('s'),n=0;"
            + "for(const f of this.files){s.textContent=(++n)+' / '+this.files.length;"
            + "await fetch('upload/'+encodeURIComponent(f.name),{method:'POST',body:f});}"
            + "s.textContent=n+' \u2713';this.value='';};"
            + "</script></body></html>";
    }

    private static String escape(String s) {
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again; "<b>" becomes "&lt;b&gt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
