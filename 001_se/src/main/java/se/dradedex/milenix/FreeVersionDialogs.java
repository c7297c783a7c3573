/*
 * Shows the free-version notices: one at start, one when settings need a license, and one when an
 * album goes over OBJECT_LIMIT objects. Each notice can open the pricing page or start license
 * activation. The start and settings notices have a checkbox that suppresses them. Suppression is
 * kept as a value under a per-dialog key in a user Preferences node. The static listener clears
 * all those keys whenever licenseValid changes to false. showOnMake returns only on OK and
 * otherwise throws OperationAbortedException so the caller stops.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import net.milenix.component.Dialogs;

import se.dradedex.util.Debug;

public class FreeVersionDialogs {
	
	public static final int OBJECT_LIMIT = 24;
	
	static {
		// The listener is registered once, when the class is initialized. It acts only when the
		// new value is Boolean.FALSE, so a license becoming valid leaves stored dismissals
		// untouched.
		MileNixContext.getInstance().getLicenseManager().addPropertyChangeListener(
				"licenseValid",
				pce -> {
					if (Boolean.FALSE.equals(pce.getNewValue())) {
						forgetAllDismissed();
					}
				});
	}

	/**
	 * Removes all three stored keys, so isDismissed returns false for each of them until dismiss
	 * is called again.
	 */
	public static void forgetAllDismissed() {
		onStartDismisser.forget();
		onSettingsDismisser.forget();
		onMakeAlbum.forget();
	}
	
	private static final CurrentVersionDismisser onStartDismisser = new CurrentVersionDismisser("onStart");
	
	private static final CurrentVersionDismisser onSettingsDismisser = new CurrentVersionDismisser("onSettingsDismisser");
	
	private static final CurrentVersionDismisser onMakeAlbum = new CurrentVersionDismisser("onMakeAlbum");

	MileNixContext context;
	
	/**
	 * The dialog result is compared with == against these exact String instances, so the same
	 * fields must be passed both as options and in the comparisons.
	 */
	String activateLicenseOption = Msg.get("ui.activateLicense");
	String pricingOption = Msg.get("ui.pricing");
	String cancelOption = Msg.get("cancel");
	String laterOption = Msg.get("ui.later");
	String okOption = Msg.get("ok");
	
	public FreeVersionDialogs(MileNixContext context) {
		this.context = context;
	}
	
	public void showOnStart() {
		if (onStartDismisser.isDismissed()) {
			return;
		}
		// The checkbox is read after the dialog closes whichever button was pressed, so ticking it
		// and choosing Pricing both suppresses the notice and opens the page.
		JCheckBox dontShowAgain = new JCheckBox(Msg.get("ui.dontShowAgainForThisVersion"));
		Object result = Dialogs.showOptionDialog(
				context.getFrame(),
				new Object[] { new JLabel("<html>" + Msg.get("ui.aboutFreeInfo", AlbumBean.getDisplayVersion()) + "<br>" +
						Msg.get("ui.licenseBenefits", OBJECT_LIMIT) + "</html>"),
						new JLabel(" "),
						dontShowAgain },
				Msg.get("ui.aboutFreeTitle"),
				1,
				new Object[] { okOption, pricingOption, activateLicenseOption },
				okOption);
		if (dontShowAgain.isSelected()) {
			onStartDismisser.dismiss();
		}
		// Any result other than these two options needs no further action.
		if (result == pricingOption) {
			pricingAction();
		}
		else if (result == activateLicenseOption) {
			activatLicenceAction();
		}
	}
	
	/**
	 * Follows the same flow as showOnStart but with its own dismissal key and the licensed-use
	 * message.
	 */
	public void showOnSettings() {
		if (onSettingsDismisser.isDismissed()) {
			return;
		}
		JCheckBox dontShowAgain = new JCheckBox(Msg.get("ui.dontShowAgainForThisVersion"));
		Object result = Dialogs.showOptionDialog(
				context.getFrame(),
				new Object[] { new JLabel("<html>" + Msg.get("ui.onlyForLicensedUseInfo") + "<br>" +
						Msg.get("ui.licenseBenefits", OBJECT_LIMIT) + "</html>"),
						new JLabel(" "),
						dontShowAgain },
				Msg.get("ui.onlyForLicensedUse"),
				1,
				new Object[] { okOption, pricingOption, activateLicenseOption },
				okOption);
		if (dontShowAgain.isSelected()) {
			onSettingsDismisser.dismiss();
		}
		if (result == pricingOption) {
			pricingAction();
		}
		else if (result == activateLicenseOption) {
			activatLicenceAction();
		}		
	}
	
	public void showOnMake() {
		// No checkbox is offered here, so this dialog appears on every call.
		Object result = Dialogs.showOptionDialog(
				context.getFrame(),
				new JLabel("<html>" + Msg.get("ui.sizeLimitExceededInfo", OBJECT_LIMIT) + "<br>" +
						Msg.get("ui.licenseBenefits", OBJECT_LIMIT) + "</html>"),
				Msg.get("ui.sizeLimitExceeded"),
				2,
				new Object[] { okOption, cancelOption, pricingOption, activateLicenseOption },
				okOption);
		// Pricing and Activate run their action and then abort anyway. Cancel or any other result
		// also falls through to the final throw.
		if (result == pricingOption) {
			pricingAction();
			throw new OperationAbortedException();
		}
		else if (result == activateLicenseOption) {
			activatLicenceAction();
			throw new OperationAbortedException();
		}
		else if (result == okOption) {
			return;
		}
		throw new OperationAbortedException();
	}

	private void pricingAction() {
		try {
			// The cid comes from the signed-in user's credentials, else from the first account
			// profile, else it stays null and no cid parameter is added. For example, with no
			// sign-in and no profile the URL ends in utm_campaign=freeVersionDialog.
			String cid = null;
			SignInManager sim = SignInManager.getInstance();
			if (sim.isSignedIn()) {
				cid = AccountManager.getCid(sim.getUserName(), sim.getPassword());
			}
			else {
				AccountProfile profile = AccountManager.getInstance().getFirstMyjalbumAccount();
				if (profile != null) {
					cid = AccountManager.getCid(profile);
				}
			}
			BrowserLauncher.openURL(MileNixSite.getInstance().getPricingUrl() + "?referrer=freeVersionDialog&" +
					"utm_source=client&utm_medium=upgradeAction&utm_campaign=freeVersionDialog" + (cid != null ? "&cid="+cid : ""));
		} catch (IOException ex) {
			// An IOException while opening the browser is shown to the user in an error dialog
			// rather than thrown.
			Debug.showErrorDialog(context.getFrame(), ex);
		}
	}

	private void activatLicenceAction() {
		// The cast requires the context's license manager to be a LicenseManagerImpl; any other
		// implementation throws ClassCastException.
		LicenseManagerImpl mgr = (LicenseManagerImpl)context.getLicenseManager();
		mgr.activateLicense();
	}
	
	/**
	 * Each instance owns one key in dontShowDialogsNode. A key counts as dismissed only when its
	 * value equals the exact marker that dismiss writes, so a missing key or any other value means
	 * not dismissed.
	 */
	private static class CurrentVersionDismisser {
		private String key;
		
		public CurrentVersionDismisser(String key) {
			this.key = key;
		}
		
		public boolean isDismissed() {
			return "39".equals(dontShowDialogsNode.get(key, null));
		}
		
		public void forget() {
			dontShowDialogsNode.remove(key);
		}
		
		public void dismiss() {
			dontShowDialogsNode.put(key, "39");
		}
	}

	static final Preferences prefs = Preferences.userNodeForPackage(FreeVersionDialogs.class);
	/**
	 * Child node of the package's user preferences node; the Preferences API persists it between
	 * runs.
	 */
	static final Preferences dontShowDialogsNode = prefs.node("dontShowDialogs");
}
