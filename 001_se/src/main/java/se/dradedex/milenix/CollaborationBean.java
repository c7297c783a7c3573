/*
 * Pulls files that others have uploaded to a server inbox down into the matching album folder, and
 * creates or removes that inbox. The request helpers all send the cid field, which connect copies
 * from an account profile and disconnect clears, so connect must come before createFolder, delete
 * or getFile. attachInbox and detachInbox bracket their work this way and mark the album through
 * its inboxUserName property. A static scheduled task started by enablePolling lists the whole
 * inbox once per run, splits the listing by project name with filter, and hands each non-empty
 * share to fetchNewObjects, which downloads each file and then removes it from the server.
 */
package se.dradedex.milenix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFile;
import net.milenix.resty.web.RobustResty;

import se.dradedex.component.JNotification;
import se.dradedex.util.IO;
import se.dradedex.util.NamedThreadFactory;

class CollaborationBean {

    private static final String INBOX_NAME = ".inbox";

    /**
     * The endpoint URLs are fixed when the class loads, from the site's integration base URL; each
     * call appends cid and, where needed, a URL-encoded path.
     */
    private static final String getUrl = MileNixSite.getInstance().getIntegrationUrl() + "inbox-get";
    private static final String listUrl = MileNixSite.getInstance().getIntegrationUrl() + "inbox-list";
    private static final String createFolderUrl = MileNixSite.getInstance().getIntegrationUrl() + "inbox-createfolder";
    private static final String deleteUrl = MileNixSite.getInstance().getIntegrationUrl() + "inbox-delete";
    private final RobustResty resty = new RobustResty();


    /**
     * Holds the executor of the current polling setup; enablePolling replaces it, and
     * disablePolling shuts it down and clears it.
     */
    private static ScheduledExecutorService minutelyExecutor;

    /**
     * Session id that connect sets and disconnect clears; createFolder, delete and getFile put it
     * into their query strings, so connect has to run before them.
     */
    private String cid;
    private @SuppressWarnings("unused") String username;

    private void createFolder(String path) throws IOException {
      resty.xml(createFolderUrl + "?cid=" + cid + "&path=" + IO.urlEncode(path));
    }

    private void delete(String path) throws IOException {
      resty.xml(deleteUrl + "?cid=" + cid + "&path=" + IO.urlEncode(path));
    }

    /**
     * Takes the cid as a parameter instead of using the field, so getFileTree can list before
     * connect. A null path drops the path parameter, which is how enablePolling lists the whole
     * inbox.
     */
    private String list(String cid, String path) throws IOException {
        String url = listUrl + "?cid=" + cid;

        if(path!=null) {
            url += "&path="+IO.urlEncode(path);
        }

        return resty.text(url).toString();
    }

    private void getFile(String path, OutputStream out) throws IOException {
        // Streams the server copy of path into out; fetchNewObjects passes an in-memory buffer.
        IO.downloadFile(new URL(getUrl + "?cid=" + cid + "&path=" + IO.urlEncode(path)), out);
    }

    /**
     * Creates an inbox folder for this album and stores the user name in the
     * album if success.
     *
     * @param root
     * @param ap
     * @throws IOException
     */
    void attachInbox(AlbumObject root, AccountProfile ap) throws IOException, RemoteFSException {
        try {
            Tracer.getInstance().trace("Attach inbox");
            // The finally block clears the session even if the request or the save fails.
            connect(ap);
            createFolder(root.getName());
            AlbumObjectProperties props = root.getProperties();
            // enablePolling compares this stored name with the signed-in user to decide whether to
            // fetch into this album.
            props.put("inboxUserName", ap.getFtpUser());
            props.save(); // explicit save to be sure this data is saved.
        } finally {
            disconnect();
        }
    }

    /**
     * Delete the inbox folder of this album on the server and remove the
     * stored inbox user name from the album.
     *
     * @param root
     * @param ap
     * @throws IOException
     * @throws RemoteFSException
     */
    void detachInbox(AlbumObject root, AccountProfile ap) throws IOException, RemoteFSException {
        try {
            Tracer.getInstance().trace("Detach inbox");
            connect(ap);
            // Delete folder on server.
            delete(root.getName());
            AlbumObjectProperties props = root.getProperties();
            // Without this key the album no longer counts as attached, and polling skips it.
            props.remove("inboxUserName");
            props.save();
        } finally {
            disconnect();
        }
    }

    boolean isConnected() throws RemoteFSException {
        // Only tells whether connect has run since the last disconnect; no request is made.
        return cid != null;
    }

    void disconnect() {
       cid = null;
       username = null;
    }

    void connect(AccountProfile ap) throws RemoteFSException, IOException {
        cid = ap.getCid();
        username = ap.getFtpUser();
    }

    List<RemoteFile> listNewObjects(AccountProfile ap,  AlbumObject root) throws IOException, RemoteFSException, ParseException {
        return getFileTree(ap, root.getName());
    }

    public void fetchNewObjects(List<RemoteFile> newObjects, AlbumObject root) {
        // lastDir holds the parent directory of the last written file. Starting from an empty
        // string means a file at the inbox top level, whose srcDir is also empty, skips mkdirs,
        // because its parent is the album folder itself.
        String lastDir = "";
        int count = 0;

        System.out.println(Msg.get ("ui.fetchingObjects", newObjects.size(), root.getName()));
        try {
            for (RemoteFile rf : newObjects) {
                if (MileNix.logger.isLoggable(Level.FINEST)) {
                    System.out.println(Msg.get ("ui.fetchingObject", rf.getName()));
                }
                // Server paths are relative to the inbox and start with the album name, while
                // rf.getFullPath() is already relative to the album after filter.
                String srcPath = IO.combinePaths(root.getName(), rf.getFullPath());

                if (!rf.isDirectory()) {
                    File dest = new File(root.getFile(), rf.getFullPath());
                    // Entries that resolve outside the album folder, for example through ..
                    // segments, are neither downloaded nor deleted, so they stay on the server.
                    if (!isWithin(root.getFile(), dest)) {
                        continue;
                    }

                    String srcDir = new File(rf.getFullPath()).getParent();
                    if(srcDir==null) {
                        srcDir="";
                    }

                    // Small optimization, only create folder we need.
                    if(!srcDir.equals(lastDir)) {
                        // For a/x.jpg followed by a/y.jpg, only the first file runs mkdirs.
                        dest.getParentFile().mkdirs();
                    }
                    lastDir = srcDir;

                    // The whole file is buffered in memory, so writeBytes is reached only after a
                    // complete download. The server copy is deleted only after the write, so a
                    // failed fetch leaves it on the server for the next poll to list again.
                    try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                        getFile(srcPath, bos);
                        IO.writeBytes(bos.toByteArray(), dest);
                        count++;
                        // Remove file on server
                        delete(srcPath);
                    } catch (FileNotFoundException e) {
                        // Skip files that could not be fetched
                    } catch (IOException e) {
                        // Skip files that could not be fetched
                    }
                } else {
                    // Directory entries create nothing locally; the files inside them get their
                    // folders through mkdirs on their own paths.
                    try {
                        delete(srcPath);
                    } catch (IOException e) {
                        // Retries later if not successful.
                    }
                }
            }

            System.out.println(Msg.get("edit.doneInfo"));

        } finally {
            // This also runs if the loop throws, so files already fetched still produce the notice
            // and update lastFetchedDate. With nothing fetched, the album properties are left
            // untouched.
            if(count>0) {
                JNotification note = new JNotification(Msg.get("note.newObjectsArrived", count, root.getName()), JNotification.Type.MILENIX);
                    note.setExpiration(10);
                    MileNixContext.getInstance().getFrame().showNotification(note);
                    AlbumObjectProperties props = root.getProperties();
                    props.put("lastFetchedDate", new Date().getTime());
                    props.save();
            }
        }
    }

    private static boolean isWithin(File base, File f) {
        try {
            // Canonical paths resolve .. segments and links before comparing. The added separator
            // stops a sibling from matching by prefix: with base /data/album, /data/album2/x does
            // not start with /data/album/. An IOException counts as outside.
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return f.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private List<RemoteFile> getFileTree(AccountProfile ap, String path) throws IOException, ParseException {
        // Each listing line reads rights, size, a time in seconds and then the path, separated by
        // spaces.
        String content = list(ap.getCid(), path);

        LinkedList<RemoteFile> files = new LinkedList<>();
        Scanner sc = new Scanner(content);
        // A further token is required as well as a line, so a trailing empty line ends the loop
        // instead of failing in next().
        while (sc.hasNextLine() && sc.hasNext()) {
            String rights = sc.next();
            long size = sc.nextLong(); // size
            // The third field counts seconds since the epoch, so it is scaled by 1000 to
            // milliseconds.
            Date date = new Date(1000L*Long.parseLong(sc.next())); // date
            // The rest of the line, after one separating space, is the path, so paths that contain
            // spaces are kept whole.
            String pathFromRoot = sc.nextLine().substring(1); // skip initial space

           RemoteFileImpl rf = new RemoteFileImpl(pathFromRoot, size, date.getTime());

            // Only a leading d in the rights field marks a directory.
            if (rights.charAt(0) == 'd') {
                rf.setDirectory(true);
            }

            files.add(rf);
        }
        return files;
    }

    private static List<RemoteFile> filter(List<RemoteFile> list, String startsWith) {
        // Keeps entries under the prefix and returns copies with it removed, so /proj/a/b.jpg with
        // /proj/ becomes a/b.jpg; the input list is left as it was.
        return list.stream().filter(rf -> rf.getFullPath().startsWith(startsWith)).map(rf -> {
            RemoteFileImpl rf2 = new RemoteFileImpl(rf);
            rf2.setFullPath(rf.getFullPath().substring(startsWith.length()));
            return rf2;
        }).collect(Collectors.toList());
    }

    /**
     * This value is shared by all polling executors, so when polling is re-enabled within 30
     * seconds of the last run, the new executor skips its immediate first run.
     */
    static private long lastExecutedTime = 0;

    public static void enablePolling(List<AlbumProject> projects) {
        // Shuts down any earlier executor, so only one polling task stays scheduled.
        disablePolling();
        // Kept in a local so the running task checks its own executor for shutdown, even after
        // minutelyExecutor is replaced or cleared.
        ScheduledExecutorService executor =
                Executors.newScheduledThreadPool(1, new NamedThreadFactory("Inbox checker"));
        minutelyExecutor = executor;

        minutelyExecutor.scheduleWithFixedDelay(() -> {
            // Skip if the last check ran less than 30 seconds ago
            long currentTime = System.currentTimeMillis();
            if((currentTime - lastExecutedTime) < 30_000) {
                return;
            }
            lastExecutedTime = currentTime;

            // A fresh profile is built on every run, so a change of signed-in user applies from
            // the next poll.
            AccountProfile ap = getSignedInAccountProfile();

            // Limit the time we can be "logged in" at server to as short as possible and avoid
            // nesting between directory list and attachment list.
            CollaborationBean cb = new CollaborationBean();
            boolean connected = false;

            try {
                List<AlbumProject> projectsClone;

                synchronized(projects) {
                    // Copies the list under the list's own lock, so the loop below iterates a
                    // snapshot that later changes to projects cannot disturb.
                    projectsClone = new ArrayList<AlbumProject>(projects);
                }

                // Counts the albums that have an inbox, so the server is not queried when there
                // are none.
                long attachedCount = projectsClone.stream()
                        .filter(p -> p.getRootFolder()!=null)
                        .filter(p -> (p.getRootFolder().getProperties()
                        .containsKey("inboxUserName"))).count();

                // Nothing to check or fetch. Just leave;
                if(attachedCount==0) {
                    // Returning inside try still runs the finally that clears the session.
                    return;
                }

                // One listing of the whole inbox serves every project; it uses the profile's cid
                // directly, before any connect.
                List<RemoteFile> list = cb.getFileTree(ap, null);

                for (AlbumProject project : projectsClone) {
                    // Stop if polling has been disabled meanwhile
                    if(executor.isShutdown()) {
                        return;
                    }

                    AlbumObject root = project.getRootFolder();
                    if (root != null) {
                        String inboxUserName = (String) root.getProperties().get("inboxUserName");
                        if (inboxUserName != null) {
                            // Only albums attached by the signed-in user are fetched.
                            if (inboxUserName.equals(ap.getFtpUser())) {
                                if (MileNix.logger.isLoggable(Level.FINE)) {
                                    System.out.println(Msg.get("ui.checkingObjects",root.getName()));
                                }

                                // Keeps only entries under /name/ and strips that prefix, so their
                                // paths become relative to the album folder.
                                List<RemoteFile> filtered = filter(list, "/" + project.getName() + "/");

                                if (!filtered.isEmpty()) {
                                    try {
                                        // workDone in the finally block pairs with this call even
                                        // if fetching throws.
                                        project.workStarted();

                                        // Connects at most once per run, and only when some album
                                        // has something to fetch.
                                        if(!connected) {
                                            cb.connect(ap);
                                            connected = true;
                                        }

                                        cb.fetchNewObjects(filtered, project.getRootFolder());
                                    } finally {
                                        project.workDone();
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (RemoteFSException | IOException | ParseException ex) {
                // A failed listing or connect ends this run with a fine-level log message; the
                // next scheduled run tries again.
                MileNix.logger.fine(ex.getMessage());
            } finally {
                cb.disconnect();
            }
        }, 0, 1, TimeUnit.MINUTES);
    }

    public static void disablePolling() {
        if (minutelyExecutor != null) {
            // shutdown lets a run in progress carry on; that run stops before its next project
            // through the isShutdown check.
            minutelyExecutor.shutdown();
            minutelyExecutor = null;
        }
    }

    static AccountProfile getSignedInAccountProfile() {
        SignInManager mgr = SignInManager.getInstance();
        // Builds the profile from the sign-in manager's current credentials on every call; nothing
        // is cached.
        AccountProfile ap = new AccountProfile();

        ap.setProtocol(TransferProtocol.sftp);
        // The hosting's host and port are those the site names, reached over SFTP.
        ap.setFtpServer(MileNixSite.getInstance().getHostingServer());
        ap.setFtpPort(MileNixSite.getInstance().getHostingPort());
        ap.setFtpUser(mgr.getUserName());
        ap.setFtpPassword(mgr.getPassword());

        ap.setWebRootURL("http://"+ap.getFtpUser());
        ap.setName();

        return ap;
    }
}
