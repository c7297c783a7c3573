/*
 * Stand-in of the maker's web site and hosting (the maker's service can't be had here), for runs
 * on this machine with -Dmilenix.siteUrl=http://127.0.0.1:PORT. It serves only what the program
 * asks of that address: client.xml, sign-up and sign-in, the account status and the album inbox
 * (inbox-list, inbox-get, inbox-delete, inbox-createfolder), and an SFTP server for the accounts'
 * hosting, whose port client.xml names. Everything comes from what was sent and the data folder:
 * accounts/NAME.properties (e-mail, digest of name and password, quota in kilobytes) and
 * hosting/NAME, the SFTP home of the account, whose folder .inbox is the album inbox.
 * Started as: java makersite.MakerSite PORT DATA-FOLDER [NEWEST-CLIENT-VERSION]
 */
package makersite;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class MakerSite implements AutoCloseable {

    /** The quota of a new account, in kilobytes */
    private static final String NEW_QUOTA = "1048576";

    private final Path accounts;
    private final Path hosting;
    private final String newestVersion;
    private final SshServer sftp = SshServer.setUpDefaultServer();
    private final HttpServer http;

    /** A request refused with an HTTP status and a reason */
    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    public static void main(String[] args) throws IOException {
        MakerSite site = new MakerSite(Integer.parseInt(args[0]), Paths.get(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("Site at http://127.0.0.1:" + args[0] + "/, hosting at sftp://127.0.0.1:" + site.sftp.getPort()
                + ", data in " + Paths.get(args[1]).toAbsolutePath());
    }

    public MakerSite(int port, Path data, String newestVersion) throws IOException {
        accounts = Files.createDirectories(data.resolve("accounts"));
        hosting = Files.createDirectories(data.resolve("hosting"));
        this.newestVersion = newestVersion;
        sftp.setHost("127.0.0.1");
        sftp.setPort(0);
        sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(data.resolve("hostkey.ser")));
        sftp.setPasswordAuthenticator((user, password, session) -> digest(user, password).equals(account(user).getProperty("digest")));
        sftp.setFileSystemFactory(new VirtualFileSystemFactory() {
            @Override
            public Path getUserHomeDir(SessionContext session) {
                return hosting.resolve(session.getUsername());
            }
        });
        sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sftp.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    @Override
    public void close() throws IOException {
        http.stop(0);
        sftp.stop();
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> form = params(exchange.getRequestURI().getRawQuery());
        try (InputStream in = exchange.getRequestBody()) {
            form.putAll(params(new String(in.readAllBytes(), UTF_8)));
        }
        String service = exchange.getRequestURI().getPath().replaceFirst("^/integration/", "");
        int status = 200;
        byte[] body;
        try {
            body = switch (service) {
                case "/client.xml" -> ("<site hostingPort=\"" + sftp.getPort() + "\""
                        + (newestVersion != null ? " clientVersion=\"" + newestVersion + "\"" : "") + "/>").getBytes(UTF_8);
                case "signup" -> signUp(form.get("userName"), form.get("email"), form.get("password")).getBytes(UTF_8);
                case "signin" -> signIn(form.get("userName"), form.get("password")).getBytes(UTF_8);
                case "account-status" -> status(user(form.get("cid"))).getBytes(UTF_8);
                case "inbox-list" -> list(user(form.get("cid")), form.get("path")).getBytes(UTF_8);
                case "inbox-get" -> get(inboxPath(user(form.get("cid")), form.get("path")));
                case "inbox-delete" -> delete(inboxPath(user(form.get("cid")), form.get("path")));
                case "inbox-createfolder" -> {
                    Files.createDirectories(inboxPath(user(form.get("cid")), form.get("path")));
                    yield "<ok/>".getBytes(UTF_8);
                }
                default -> throw new Refusal(404, "No such page");
            };
        } catch (Refusal ex) {
            status = ex.status;
            body = ex.getMessage().getBytes(UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String signUp(String userName, String email, String password) throws IOException {
        if (userName == null || !userName.matches("[A-Za-z0-9_-]{1,40}")) {
            return "A user name is made of letters, digits, '-' and '_'";
        }
        if (Files.exists(accounts.resolve(userName + ".properties"))) {
            return "The user name " + userName + " is taken";
        }
        Properties account = new Properties();
        account.setProperty("email", String.valueOf(email));
        account.setProperty("digest", digest(userName, password));
        account.setProperty("quota", NEW_QUOTA);
        try (OutputStream out = Files.newOutputStream(accounts.resolve(userName + ".properties"))) {
            account.store(out, "Account " + userName);
        }
        Files.createDirectories(hosting.resolve(userName).resolve(".inbox"));
        return "OK";
    }

    private String signIn(String userName, String password) {
        Properties account = account(userName);
        if (account.isEmpty()) {
            return "There is no account named " + userName;
        }
        return digest(userName, password).equals(account.getProperty("digest")) ? "OK" : "Wrong password for " + userName;
    }

    /** Usage (the kilobytes of the account's hosting folder) and the fields of the account file */
    private String status(String user) throws IOException {
        long bytes;
        try (Stream<Path> files = Files.walk(hosting.resolve(user))) {
            bytes = files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
        Properties account = account(user);
        account.remove("email");
        account.remove("digest");
        return "usage=" + bytes / 1024 + "\n" + account.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue() + "\n").collect(Collectors.joining());
    }

    /** Lines of "rights size seconds /path" below the folder, the path relative to it */
    private String list(String user, String path) throws IOException, Refusal {
        Path dir = path != null ? inboxPath(user, path) : inboxPath(user, "");
        if (!Files.isDirectory(dir)) {
            return "";
        }
        StringBuilder lines = new StringBuilder();
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path p : files.sorted().skip(1).toList()) {
                lines.append(Files.isDirectory(p) ? "drw " : "-rw ").append(Files.isDirectory(p) ? 0 : Files.size(p)).append(' ')
                        .append(Files.getLastModifiedTime(p).toMillis() / 1000).append(" /")
                        .append(dir.relativize(p).toString().replace('\\', '/')).append('\n');
            }
        }
        return lines.toString();
    }

    private static byte[] get(Path file) throws IOException, Refusal {
        if (!Files.isRegularFile(file)) {
            throw new Refusal(404, "No such file");
        }
        return Files.readAllBytes(file);
    }

    private static byte[] delete(Path path) throws IOException, Refusal {
        if (!Files.exists(path)) {
            throw new Refusal(404, "No such file or folder");
        }
        try (Stream<Path> children = Files.isDirectory(path) ? Files.list(path) : Stream.empty()) {
            if (children.findAny().isPresent()) {
                throw new Refusal(409, "The folder is not empty");
            }
        }
        Files.delete(path);
        return "<ok/>".getBytes(UTF_8);
    }

    /** The user whose name and digest the cid holds */
    private String user(String cid) throws Refusal {
        try {
            String[] parts = new String(Base64.getUrlDecoder().decode(cid), UTF_8).split(":", 2);
            if (parts.length == 2 && parts[1].equals(account(parts[0]).getProperty("digest"))) {
                return parts[0];
            }
        } catch (IllegalArgumentException | NullPointerException ex) {
            // not a cid
        }
        throw new Refusal(403, "Unknown cid");
    }

    /** A path of the user's inbox; none outside it */
    private Path inboxPath(String user, String path) throws Refusal {
        Path inbox = hosting.resolve(user).resolve(".inbox");
        Path p = inbox.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!p.startsWith(inbox)) {
            throw new Refusal(403, "Outside the inbox");
        }
        return p;
    }

    /** The account file's fields, none for an unknown name */
    private Properties account(String userName) {
        Properties account = new Properties();
        if (userName != null && userName.matches("[A-Za-z0-9_-]{1,40}")) {
            try (InputStream in = Files.newInputStream(accounts.resolve(userName + ".properties"))) {
                account.load(in);
            } catch (IOException ex) {
                // no such account
            }
        }
        return account;
    }

    /** The digest of name and password that the program's cid carries */
    private static String digest(String userName, String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((userName + ":" + password).getBytes(UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        }
        return params;
    }
}
