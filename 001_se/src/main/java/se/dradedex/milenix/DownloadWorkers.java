/*
 * Downloads a set of remote files into a local folder using several threads that share one queue.
 * The first worker reuses the bean's already connected remote file system, and the others open
 * their own connections with the bean's settings. Each worker takes files until the queue is empty
 * and writes each one under destDir at its remote relative path. Workers report progress through
 * the shared progressEvent. After all workers are joined, an error from a connected worker is
 * rethrown to the caller.
 */
package se.dradedex.milenix;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import net.milenix.remotefs.RemoteFSBean;
import net.milenix.remotefs.RemoteFSDelegate;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFSProgressMonitor;
import net.milenix.remotefs.RemoteFile;

import se.dradedex.milenix.event.ByteProgressEvent;
import se.dradedex.util.IO;

public class DownloadWorkers {
	UploadBean uploadBean;
	/**
	 * One slot per allowed parallel transfer; slot 0 is filled in the constructor and the others
	 * in downloadFiles, so maxTransfers must be at least 1.
	 */
	final Worker workers[];
	/**
	 * Shared by all workers; poll hands each file to one worker, and an empty result ends that
	 * worker's loop.
	 */
	final Queue<RemoteFile> downloadQueue;
	final String remotePath;
	ByteProgressEvent progressEvent;
	File destDir;

	public DownloadWorkers(UploadBean uploadBean, ByteProgressEvent progressEvent, Set<RemoteFile> remoteFiles, String remotePath, int maxTransfers, File destDir) {
		this.uploadBean = uploadBean;
		this.progressEvent = progressEvent;
		downloadQueue = new LinkedBlockingQueue<>(remoteFiles);
		this.remotePath = remotePath;
		this.destDir = destDir;
		workers = new Worker[maxTransfers];
		workers[0] = new Worker(uploadBean.getRemoteFS());
	}

	void downloadFiles() throws RemoteFSException, IOException, OperationAbortedException, InterruptedException {
		destDir.mkdir();
		for (int i = 1; i < workers.length; i++)
			workers[i] = new Worker(i);
		for (Worker worker : workers)
			worker.start();
		for (Worker worker : workers)
			worker.join();
		// The whole call returns normally only when no connected worker finished with a throwable;
		// an extra worker that could not connect leaves its files to the others. Otherwise the
		// throwable of the last failing worker is rethrown as its own type.
		Throwable t = null;
		for (Worker worker : workers) {
			if (worker.throwable != null && worker.connected)
				t = worker.throwable;
		}
		if (t != null) {
			if (t instanceof OperationAbortedException)
				throw (OperationAbortedException)t;
			if (t instanceof InterruptedException)
				throw (InterruptedException)t;
			if (t instanceof IOException)
				throw (IOException)t;
			if (t instanceof RemoteFSException)
				throw (RemoteFSException)t;
			if (t instanceof RuntimeException)
				throw (RuntimeException)t;
			t.printStackTrace(System.err);
		}
	}

	// Called from transfer threads
	void fireFileProcessingProgress() {
		synchronized (progressEvent) {
			// Total is bytes of finished files plus the partial bytes of every live worker, e.g.
			// 10 MB done plus 2 MB and 3 MB in flight reports 15 MB.
			progressEvent.processed = uploadBean.processedBytes.get() + getBytesInProgress();
			uploadBean.fireFileProcessingProgress(progressEvent);
		}
	}

	private long getBytesInProgress() {
		long totalBytesInProgress = 0;
		for (Worker worker : workers)
			if (worker.isAlive())
				totalBytesInProgress += worker.currentFileByteProgress;
		return totalBytesInProgress;
	}

	private class Worker extends Thread implements RemoteFSProgressMonitor {
		RemoteFSDelegate channel;
		boolean disconnectOnDone = true;
		Throwable throwable;
		boolean connected;
		long currentFileByteProgress;
		/**
		 * Parent path of the last file this worker handled; it starts empty, which matches
		 * top-level files, so those go straight into destDir.
		 */
		String currentPath = "";

		// Other workers
		public Worker(int i) {
			super("Download worker " + (i + 1));
			setDaemon(true);
		}

		// Main worker
		public Worker(RemoteFSDelegate connectedDelegate) {
			super("Main download worker");
			this.channel = connectedDelegate;
			// The connection comes from the bean and is left open afterwards; this worker also
			// becomes its progress monitor.
			disconnectOnDone = false;
			connectedDelegate.setProgressMonitor(this);
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				if (channel == null)
					prepareConnection();
				// Set only after a connection exists; a worker whose connect failed keeps
				// connected false, so downloadFiles ignores its error and the remaining workers
				// take its files.
				connected = true;
				downloadFiles();
			} catch (RemoteFSException | IOException | OperationAbortedException t) {
				throwable = t;
			}
			if (disconnectOnDone) {
				try {
					channel.disconnect();
				} catch (RemoteFSException | IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		public void bytesTransferred(long bytes) {
			currentFileByteProgress = bytes;
			fireFileProcessingProgress();
		}

		private String getParentPath(RemoteFile remoteFile) {
			String fullPath = remoteFile.getFullPath();
			int slashIndex = fullPath.lastIndexOf('/');
			// Keeps the trailing slash: "a/b/c.jpg" gives "a/b/", and "c.jpg" gives "".
			return slashIndex != -1? fullPath.substring(0, slashIndex + 1): "";
		}

		private File resolveInDestDir(String relativePath) throws IOException {
			File resolved = new File(destDir, relativePath);
			String base = destDir.getCanonicalPath();
			String target = resolved.getCanonicalPath();
			String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
			// Canonical paths resolve ".." and links, so with destDir /d a relative path "../x"
			// resolves to /x, fails both tests and is rejected.
			if (!target.equals(base) && !target.startsWith(basePrefix))
				throw new IOException("Remote path outside download folder: " + relativePath);
			return resolved;
		}

		private void downloadFiles() throws RemoteFSException, IOException, OperationAbortedException {
			RemoteFile remoteFile;
			File curDir = destDir;
			while ((remoteFile = downloadQueue.poll()) != null) {
				String path = remoteFile.getFullPath();

				String parentPath = getParentPath(remoteFile);
				// Folders are created only when the parent differs from this worker's previous
				// file.
				if (!currentPath.equals(parentPath)) {
					currentPath = parentPath;
					curDir = resolveInDestDir(parentPath);
					curDir.mkdirs();
				}

				File file = resolveInDestDir(path);
				synchronized (progressEvent) {
					progressEvent.update(file.getParentFile().getName(), file.getName(), uploadBean.processedBytes.get() + getBytesInProgress());
					uploadBean.fireFileProcessingStarted(progressEvent);
				}
				if (progressEvent.isAborted())
					throw new OperationAbortedException();
				try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
					channel.get(IO.combinePaths(remotePath, path), out);
				}
				// Cleared before the size is added to processedBytes, so the finished file is not
				// counted twice in reported progress.
				currentFileByteProgress = 0;
				uploadBean.processedBytes.addAndGet(remoteFile.size());
				synchronized (progressEvent) {
					progressEvent.update(file.getParentFile().getName(), file.getName(), uploadBean.processedBytes.get() + getBytesInProgress());
					uploadBean.fireFileProcessingFinished(progressEvent);
				}
				// Abort is checked before and after each transfer; the thrown exception ends this
				// worker, and other workers stop at their own next check.
				if (progressEvent.isAborted())
					throw new OperationAbortedException();
			}
		}

		private void prepareConnection() throws RemoteFSException, IOException {
			channel = RemoteFSBean.createInstance();
			channel.setProgressMonitor(this);
			connect();
		}

		private void connect() throws RemoteFSException, IOException {
			UploadBean bean = uploadBean;
			channel.setProtocol(bean.getProtocol());
			channel.setForceUTF8(bean.isFtpForceUTF8());
			channel.setPassiveMode(bean.isPassiveMode());
			channel.setPort(bean.getFtpPort());
			// Track disk space usage for myjalbum uploads only
			channel.setTrackDiskSpaceUsage(bean.isMyjalbum());
			channel.connect(bean.getFtpServer(), bean.getFtpUser(), bean.getFtpPassword());
		}
	}
}
