/*
 * Runs the console version of the program: it parses command-line options, then does exactly one
 * of these: prints help, runs a tool script, uploads the album, or builds the album. The
 * constructor does the whole job. Options from a project file are merged under the command-line
 * options before any action starts. The same object listens to both the album engine and the
 * upload bean, and turns their progress and error events into console output.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Properties;

import se.dradedex.milenix.event.ProgressEvent;
import se.dradedex.milenix.event.TransferListener;
import se.dradedex.util.BeanBinder;

public class MileNixConsole implements AlbumBeanListener, TransferListener {
	
	AlbumBean engine;
	UploadBean uploadBean;

	/**
	 * The order of steps matters: help returns before anything else, and the license is activated
	 * before the project loads. The merged options reach the engine before any action, and each
	 * action branch returns, so later actions never run.
	 */
	public MileNixConsole(Properties props) throws Exception {
		engine = new AlbumBean();
		uploadBean = new UploadBean(engine);
		try {
			engine.addAlbumBeanListener(this);
			System.out.println(Msg.get("console.startupInfo", AlbumBean.getInternalVersion()));
			AlbumObjectFactory factory = new AlbumObjectFactory(engine);
			MileNixContext.getInstance().setAlbumObjectfactory(factory);

			// The help output lists the defaults read from both beans, plus console-only options
			// with empty or placeholder values. It skips the class entry and the two variable
			// maps.
			if (props.containsKey("help") || props.containsKey("?")) {
				Properties defs = BeanBinder.getProperties(engine, true);
				BeanBinder.getProperties(uploadBean, defs);
				defs.setProperty("projectFile", "");
				defs.setProperty("programDirectory", Config.getConfig().progDir.toString());
				defs.setProperty("skinsDirectory", Config.getConfig().skinsDir.toString());
				defs.setProperty("runTool", "");
				defs.setProperty("uploadAll", "");
				defs.setProperty("smartUpload", "");
				defs.setProperty("uic", "<user identification code>");
				System.out.println("\n" + Msg.get("console.helpInfo"));
				for (Map.Entry<?, ?> e : defs.entrySet()) {
					if ( !(e.getKey().equals("class") || e.getKey().equals("userVariables") || e.getKey().equals("skinVariables")) ) {
						System.out.println("-" + e.getKey() + " " + e.getValue());
					}
				}
				System.out.println(Msg.get("console.userVariableInfo"));
				System.out.println(Msg.get("console.requiredArgumentsInfo"));
				return;
			}
			
			String uic = props.getProperty("uic");
			if (uic != null) {
				// The cast requires the console license manager to be exactly this implementation.
				LicenseManagerImpl mgr = (LicenseManagerImpl)MileNixContext.getConsoleInstance().getLicenseManager();
				mgr.activateLicense(uic);
			}
			
			File projectFile = null;
			if (props.containsKey("projectFile")) {
				projectFile = new File(props.getProperty("projectFile"));
				AlbumProject ap = new AlbumProject(projectFile);
				engine.setCurrentProject(ap);
				Properties fileProps = ap.getProperties();
				// Set also the account information from project file
				String accountProfileName = fileProps.getProperty("accountProfileName");
				if (accountProfileName != null) {
					AccountProfile account = AccountManager.getInstance().findAccountByName(accountProfileName);
					if (account != null) {
						// The matching account's fields are copied into the file properties, so
						// command-line options can still override them.
						BeanBinder.getProperties(account, fileProps);
						uploadBean.setAccountProperties(account);
					}
				}
				// The command-line options are put in last, so they win on conflicts: if the file
				// has k=1 and the command line has -k 2, k becomes 2.
				fileProps.putAll(props);
				props = fileProps;
			}

			engine.setProperties(props);
			
			String toolName = props.getProperty("runTool");
			if (toolName != null) {
				// The engine is initialised before the script runs, and the existence check
				// reports a missing script by its absolute path.
				engine.init();
				File script = new File(toolName);
				if (!script.exists())
					throw new FileNotFoundException(script.getAbsolutePath());
				engine.processScript(new File(toolName));
				return;
			}
			
			// If both flags are given, uploadAll wins, because fullUpdate is true whenever
			// uploadAll is present.
			if (props.containsKey("uploadAll") || props.containsKey("smartUpload")) {
				BeanBinder.setProperties(uploadBean, props);
				System.out.println("Connecting to " + uploadBean.getFtpServer() + " - " + uploadBean.getFtpUser());
				uploadAlbum(props.containsKey("uploadAll"));
				return;
			}
				
			// appendImages selects makeAlbum; without it the engine uses smartMakeAlbum.
			if (props.containsKey("appendImages")) {
				engine.makeAlbum();
			} else {
				engine.smartMakeAlbum();
			}
			
			System.out.println(Msg.get("console.albumCreationInfo") + " " + engine.getOutputDirectory());
		} catch (NoClassDefFoundError e) {
			if (e.getMessage() != null && e.getMessage().contains("javafx")) {
				System.err.println("Missing JavaFX runtime. Needed arguments: --module-path=$JAVAFX_HOME/lib --add-modules javafx.graphics,javafx.swing,javafx.web");
			} else {
				throw e;
			}
		}
	}
	
    public static void main(String args[]) throws Exception {
        Properties commandLineProperties = BeanBinder.parseArgsOptions(args);
    	new MileNixConsole(commandLineProperties);
    }


	/**
	 * disconnect is in a finally block, so the connection closes even when uploadAlbum throws.
	 */
	private void uploadAlbum(boolean fullUpdate) throws Exception {
		uploadBean.addTransferListener(this);
		uploadBean.connect();
		try {
			uploadBean.uploadAlbum(engine, fullUpdate);
		} finally {
			uploadBean.disconnect();
		}
	}

	/**
	 * A processed count of 0 marks the start of a batch and prints a header line. Later files
	 * print without a newline, and that line is ended by fileProcessingFinished, with progress
	 * dots in between.
	 */
	public void fileProcessingStarted(ProgressEvent e) {
		if (e.processed == 0)
			System.out.println("\n" + Msg.get("console.processingInfo", e.subMessage, uploadBean.getFtpServer()));
		else
			System.out.print(Msg.get("console.FileInfo") + " " + e.msg + " (" + e.processed + "/" + e.total + ") ");
		if (e.processed == 0)
			System.out.println(e.msg);
	}

	public void status(String message) {
		System.out.println(message);
	}
	
	@Override
	public void fileProcessingFinished(ProgressEvent e) {
		System.out.println(Msg.get("console.processingDoneInfo"));
	}

	public FolderVisitResult folderProcessingStarted(AlbumObject folder) {
		System.out.println("\n" + Msg.get("console.processingInfo", folder, engine.getOutputDirectory()));
		return FolderVisitResult.proceed;
	}

	/**
	 * One is added to show a 1-based position: with 0 files processed and 12 in total, it prints
	 * (1/12).
	 */
	public void imageProcessingStarted(AlbumBeanEvent e) {
		System.out.print(Msg.get("console.FileInfo") + " " + e.msg + " (" + (e.getProcessedFiles() + 1) + "/" + e.getTotalFiles() + ") ");
	}

	/**
	 * Each progress callback prints the image start line again.
	 */
	public void videoProcessingProgress(AlbumBeanEvent e, float currentObjectProgress) {
		imageProcessingStarted(e);
	}

	public void imageProcessingFinished(AlbumBeanEvent e) {
		System.out.println(Msg.get("console.processingDoneInfo"));
	}

	public void errorOccured(Throwable t, AlbumObject ao) {
		System.err.println(Msg.get("console.errorProcessingInfo", ao.getFile(), t.toString()));
	}

	public void errorOccured(Throwable t, File f) {
		System.err.println(Msg.get("console.errorProcessingInfo", f, t.toString()));
	}

	public void fileProcessingProgress(ProgressEvent e) {
		System.out.print(".");
	}

}
