/*
 * Shows a signed-in user's storage use as a colored, fading bar with a percent label, plus a gift
 * button and an upgrade link, laid out in a horizontal row. A listener on the sign-in manager's
 * "signIn" property shows or hides the panel and, when shown, runs updateAction. That action's
 * SwingWorker fetches the account status off the event thread and passes it to setStatus.
 * setStatus parses usage, quota and gift-card count into the meter, then languageUpdated refreshes
 * texts and the gift button, and repaint redraws the bar. Each of the three browser actions builds
 * a site URL carrying a cid computed from the user name and password, and returns without doing
 * anything when nobody is signed in.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import se.dradedex.component.Hour;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.util.DataSizeFormatter;
import se.dradedex.util.Debug;
import se.dradedex.util.Multilingual;
import se.dradedex.util.Platform;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * Graphical component that shows account upgrade link and, when signed in,
 * account status.
 */
public class JAccountStatusPanel extends JComponent implements Multilingual {
	/**
	 * Opens the give-away hosting page; an IOException from opening the browser is printed to
	 * standard output. As a field initializer it exists before the constructor body runs, so
	 * giftsButton can be built from it there.
	 */
	Action showGiftsPageAction = new AbstractAction() {
		{
			putValue(AbstractAction.SMALL_ICON, Icons.small("gift"));
		}

		public void actionPerformed(ActionEvent e) {
			try {
				SignInManager mgr = SignInManager.getInstance();
				// Return silently if not signed in
				String userName = mgr.getUserName();
				if (userName == null) return;
				String giveAwayHostingURL = MileNixSite.getInstance().getGiveAwayHostingUrl()
						+ "/?utm_source=client&utm_medium=giveAwayHostingAction"
						+ "&utm_campaign=accountStatusPanel&referrer=milenixStatusBar&cid=" + AccountManager.getCid(userName, mgr.getPassword());
				BrowserLauncher.openURL(giveAwayHostingURL);
			} catch (IOException ex) {
				ex.printStackTrace(System.out);
			}
		}
	};

	final MileNixContext context;
	/** Account status when last checked. */
	private AccountManager.AccountStatus accountStatus;
	private JLabel mileNixStorageLabel = new JLabel();
	/**
	 * Must stay declared after mileNixStorageLabel, since field initializers run in order. The
	 * constructor shrinks it on Mac before creating the meter, whose label then uses the smaller
	 * font.
	 */
	Font font = mileNixStorageLabel.getFont();
	@Text("ui.upgrade")
	@ToolTipText("ui.upgradeStorage")
	private JLinkLabel upgradeStorageLink;
	private JProgressSpinner updateSpinner;
	private JAccountStatusMeter meter;
	/**
	 * Null when the last status had no "giftCards" entry, which hides giftsButton.
	 */
	private Integer giftCards;
	private JButton giftsButton;

	/**
	 * Set the account status. displayed info become uninitialized if <code>usage</code>
	 * or <code>quota</code> is <code>null</code>.
	 */
	public void setStatus(AccountManager.AccountStatus accountStatus) {
		this.accountStatus = accountStatus;
		String usage = accountStatus.get("usage");
		String quota = accountStatus.get("quota");
		// Reset first so a count from an earlier status does not survive a status without the key.
		// A non-numeric value makes parseInt throw NumberFormatException before the meter is
		// touched.
		giftCards = null;
		if (accountStatus.containsKey("giftCards")) {
			giftCards = Integer.parseInt(accountStatus.get("giftCards"));
		}
		if (usage != null && quota != null) {
			// Both values are in kilobytes, the unit the meter's used and quota fields expect.
			setValues(Long.parseLong(usage), Long.parseLong(quota));
		} else {
			setValues(null, null);
		}
	}

	public AccountManager.AccountStatus getStatus() {
		return accountStatus;
	}

	/**
	 * Writes straight into the meter's fields, then refreshes texts before repainting so the
	 * label, tooltip and bar show the same numbers.
	 */
	private void setValues(Long used, Long quota) {
		meter.used = used;
		meter.quota = quota;
		languageUpdated();
		repaint();
	}

	@Text("ui.upgradeStorage")
	Action upgradeStorageAction;

	Action gotoSiteAction;

	@Text("edit.update")
	Action updateAction;

	public JAccountStatusPanel(final MileNixContext context) {
		// Slightly smaller font on Mac
		if (Platform.isMac()) {
			font = font.deriveFont(font.getSize2D() - 2f);
		}
		upgradeStorageLink = new JLinkLabel("", "");
		updateSpinner = new JProgressSpinner(16);
		giftsButton = new JPlainButton(showGiftsPageAction);

		// The actions must exist before the meter is created below, because the meter's init adds
		// gotoSiteAction, upgradeStorageAction and updateAction to its popup menu.
		upgradeStorageAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				try {
					SignInManager mgr = SignInManager.getInstance();
					// Return silently if not signed in
					String userName = mgr.getUserName();
					if (userName == null) return;
					String upgradeURL = MileNixSite.getInstance().getMyMileNixUpgradeUrl()
							+ "/?utm_source=client&utm_medium=upgradeStorageAction"
							+ "&utm_campaign=accountStatusPanel&referrer=milenixStatusBar&cid=" + AccountManager.getCid(userName, mgr.getPassword());
					BrowserLauncher.openURL(upgradeURL);
				} catch (IOException ex) {
					ex.printStackTrace(System.out);
				}
			}
		};

		gotoSiteAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				try {
					SignInManager mgr = SignInManager.getInstance();
					// Return silently if not signed in
					String userName = mgr.getUserName();
					if (userName == null) return;
					String siteURL = MileNixSite.getInstance().getHomeUrl()
							+ "/users/" + userName
							+ "/?utm_source=client&utm_medium=gotoSiteAction"
							+ "&utm_campaign=accountStatusPanel&referrer=milenixStatusBar&cid="
							+ AccountManager.getCid(userName, mgr.getPassword());
					BrowserLauncher.openURL(siteURL);
				} catch (IOException ex) {
					ex.printStackTrace(System.out);
				}
			}
		};
		updateAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The action disables itself until done runs, so a second click or sign-in while a
				// fetch is running is ignored rather than starting another worker.
				if (!isEnabled()) return;
				setEnabled(false);
				updateSpinner.setVisible(true);
				new SwingWorker<AccountManager.AccountStatus, Object>() {
					@Override
					protected AccountManager.AccountStatus doInBackground() throws Exception {
						SignInManager mgr = SignInManager.getInstance();
						if (!mgr.isSignedIn()) {
							// Thrown so that get() in done raises an ExecutionException and the
							// error dialog shows this cause.
							throw new RuntimeException("Not signed in");
						}
						return AccountManager.getMilenixAccountStatus(mgr.getUserName(), mgr.getPassword());
					}

					@Override
					protected void done() {
						try {
							// done runs on the event dispatch thread, so setStatus may update
							// Swing components here. On interruption the previous status stays,
							// and either way the action is re-enabled and the spinner hidden
							// below.
							AccountManager.AccountStatus status = get();
							setStatus(status);
						} catch (InterruptedException ignore) {
						} catch (ExecutionException ex) {
							Debug.showErrorDialog(JAccountStatusPanel.this, ex.getCause());
						}
						updateAction.setEnabled(true);
						updateSpinner.setVisible(false);
					}
				}.execute();
			}
		};

		this.context = context;
		meter = new JAccountStatusMeter();
		Msg.maintainTranslated(this);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		upgradeStorageLink.setFont(font);
		// Forwards the link's event to the same action the popup menu offers.
		upgradeStorageLink.addActionListener(upgradeStorageAction::actionPerformed);
		updateSpinner.setVisible(false);
		add(updateSpinner);
		add(meter);
		add(giftsButton);
		add(Box.createHorizontalStrut(6));
		add(upgradeStorageLink);
		add(Box.createHorizontalStrut(6));
		// Shown while a user is signed in, with the status asked for at each sign-in
		SignInManager.getInstance().addPropertyChangeListener("signIn", evt -> {
			// Any new value other than the Boolean.TRUE instance hides the panel; showing it
			// starts a status fetch, passing a null event.
			setVisible(evt.getNewValue() == Boolean.TRUE);
			if (isVisible()) {
				updateAction.actionPerformed(null);
			}
		});
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Passing visibility on to the meter restarts its fade-in each time the panel appears.
		meter.setVisible(visible);
	}

	@Override
	public void languageUpdated() {
		giftsButton.setVisible(giftCards != null);
		if (giftCards != null) {
			giftsButton.setToolTipText(Msg.get("ui.giftCardsLeft", giftCards));
			// The gift-card count is inserted into both the tooltip text and the speech-bubble
			// hint.
			TipOfTheDay.showSpeechBubble(giftsButton, new Hour(11), Msg.get("ui.giftCardsHint", giftCards), 10);
		}
		// The null check covers calls made before the constructor has created the meter.
		if (meter != null) meter.setTexts();
	}

	/**
	 * Account status meter
	 */
	private class JAccountStatusMeter extends JComponent implements Multilingual {
		/**
		 * Rounded usage bar with the percent label on top; left click opens the user's site page
		 * and the popup menu offers site, upgrade and refresh.
		 */
		private JLabel accountStatusLabel = new JLabel();
		/** Kilobytes used */
		private Long used = null;
		/** Kilobytes quota */
		private Long quota = null;
		private DecimalFormat formatter = new DecimalFormat("0.0");
		/** Animation parameter, 1 is fully opaque */
		private float alpha = 1f;
		/** Drives the fade on the event dispatch thread */
		private Timer fadeTimer;

		public JAccountStatusMeter() {
			init();
		}

		private void init() {
			JPopupMenu popupMenu = new JPopupMenu();
			popupMenu.addPopupMenuListener(new PopupMenuListener() {
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					// Before each showing, the site entry is relabelled with the account's FTP
					// server, or disabled when no signed-in user or matching account exists.
					String userName = SignInManager.getInstance().getUserName();
					if (userName != null) {
						AccountProfile account = AccountManager.getInstance().findMileNixAccountByUserName(userName);
						if (account != null) {
							gotoSiteAction.setEnabled(true);
							gotoSiteAction.putValue(Action.NAME, Msg.get("share.gotoURL") + " " + account.getFtpServer());
							return;
						}
					}
					gotoSiteAction.setEnabled(false);
					gotoSiteAction.putValue(Action.NAME, "No account activated");
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				}

				public void popupMenuCanceled(PopupMenuEvent e) {
				}
			});
			popupMenu.add(gotoSiteAction);
			popupMenu.add(upgradeStorageAction);
			popupMenu.addSeparator();
			popupMenu.add(updateAction);
			setComponentPopupMenu(popupMenu);

			addMouseListener(new MouseListener() {
				public void mouseClicked(MouseEvent e) {
					// Button 1 is the primary button; the popup menu set above handles the popup
					// trigger separately.
					if (e.getButton() == 1) gotoSiteAction.actionPerformed(null);
				}

				public void mousePressed(MouseEvent e) {
				}

				public void mouseReleased(MouseEvent e) {
				}

				public void mouseEntered(MouseEvent e) {
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}

				public void mouseExited(MouseEvent e) {
					setCursor(Cursor.getDefaultCursor());
				}
			});
			accountStatusLabel.setFont(font);
			setTexts();
			setLayout(new BorderLayout());
			setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			setBackground(UIManager.getColor("ProgressBar.background"));
			updateSpinner.setVisible(false);
			JPanel textPanel = new JPanel(new BorderLayout());
			textPanel.setOpaque(false);
			textPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
			textPanel.add(accountStatusLabel, BorderLayout.CENTER);
			add(textPanel, BorderLayout.CENTER);
		}

		private void setTexts() {
			// Integer arithmetic on longs: used 512000 and quota 1024000 give 100 * 512000 /
			// 1024000 = 50. A missing value or a zero quota shows a dash instead of dividing.
			accountStatusLabel.setText(Msg.get("ui.percentUsed", used != null && quota != null && quota != 0 ? 100 * used / quota : "\u2014"));
			setToolTipText(Msg.get("ui.mileNixStorage") + ": " + Msg.get("publish.quotaInfo", formatUsed(), formatQuota()));
		}

		private String formatUsed() {
			if (used == null) return "--";
			// Used is kept in kilobytes, so it is multiplied by 1024 to give the byte count the
			// formatter takes.
			return DataSizeFormatter.formatBytes(used * 1024).toString();
		}

		private String formatQuota() {
			if (quota == null) return "--";
			return DataSizeFormatter.formatBytes(quota * 1024).toString();
		}

		@Override
		public void setVisible(boolean visible) {
			// Alpha is zeroed before the component becomes visible so its first paint is
			// transparent. Stopping the previous timer keeps two timers from raising alpha at
			// once.
			if (visible) alpha = 0;
			super.setVisible(visible);
			if (visible) {
				// Fade in
				if (fadeTimer != null) fadeTimer.stop();
				fadeTimer = new Timer(30, e -> {
					// Alpha rises by 0.08 every 30 ms, so it reaches 0.96 after 12 steps
					// and stops at about 1.04 after 13 steps, roughly 390 ms.
					// paintComponent clamps the overshoot back to 1.
					repaint();
					alpha += 0.08f;
					if (alpha > 1) ((Timer) e.getSource()).stop();
				});
				fadeTimer.start();
			}
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);
			Graphics2D g = (Graphics2D) graphics;
			// The fade timer can leave alpha just above 1, and AlphaComposite.getInstance
			// rejects values outside 0 to 1.
			alpha = clamp(alpha, 0f, 1f);
			AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
			g.setComposite(composite);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(getBackground());
			Insets in = getInsets();
			int w = getWidth() - in.left - in.right;
			int h = getHeight() - in.top - in.bottom;
			final int r = 4;
			// Paints the whole inner area in the background color first; the usage fill is then
			// drawn over its left part.
			g.fillRoundRect(in.left, in.top, w, h, r, r);
			if (used != null && quota != null) {
				try {
					float ratio = used.floatValue() / quota.floatValue();
					// Capped so an account over quota fills the whole width in the red end of the
					// scale. Example: inner width 100, used 300, quota 1000 gives ratio 0.3, a
					// 30-pixel-wide green fill.
					if (ratio > 1f) ratio = 1f;
					Color c = rainbow(ratio);
					g.setColor(c);
					g.setClip(in.left, in.top, (int) (w * ratio), h);
					g.fillRoundRect(in.left, in.top, w, h, r, r);
					// Clip is cleared so later painting on this Graphics is not limited to the
					// filled width.
					g.setClip(null);
				} catch (ArithmeticException ignore) {
				}
			}
		}

		public void languageUpdated() {
			setTexts();
		}
	}

	/**
	 * Green below half full, then green to diluted yellow up to three quarters, then yellow to
	 * red. Example: ratio 0.8 rescales to (0.8 − 0.5) / 0.5 = 0.6, which is at least 0.5, so it
	 * mixes yellow and red with balance 0.2.
	 */
	private static Color rainbow(float ratio) {
		Color green = new Color(0, 200, 0, 100);
		Color yellow = dilute(Color.yellow, 0.3f);
		Color red = new Color(255, 75, 75);
		float threshold = 0.5f;
		if (ratio < threshold) return green;
		ratio = (ratio - threshold) / (1f - threshold);
		if (ratio < 0.5) return mix(green, yellow, ratio * 2f);
		else return mix(yellow, red, (ratio - 0.5f) * 2f);
	}

	private static Color mix(Color c1, Color c2, float balance) {
		// Each channel, alpha included, is a linear blend: balance 0 returns c1's values and 1
		// returns c2's. Yellow (255,255,0, alpha 178) mixed with red (255,75,75,255) at 0.2 gives
		// about (255,219,15,193).
		float invBal = (1f - balance);
		return new Color(
				(int) (c1.getRed() * invBal + c2.getRed() * balance),
				(int) (c1.getGreen() * invBal + c2.getGreen() * balance),
				(int) (c1.getBlue() * invBal + c2.getBlue() * balance),
				(int) (c1.getAlpha() * invBal + c2.getAlpha() * balance));
	}

	/**
	 * Dilutes the color, increasing its transparency.
	 *
	 * @param c      The color to dilute
	 * @param amount How much should the color be paled (a value between 0 to 1)
	 * @return A diluted version of c
	 */
	private static Color dilute(Color c, float amount) {
		// Only alpha changes: opaque yellow diluted by 0.3 gets alpha (int) (255 × 0.7) = 178.
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) (c.getAlpha() * (1f - amount)));
	}

	private static Color darker(Color c) {
		final float FACTOR = 0.6f;
		// Scales red, green and blue by 0.6 and sets alpha to 150 whatever the input alpha was.
		return new Color((int) (c.getRed() * FACTOR), (int) (c.getGreen() * FACTOR), (int) (c.getBlue() * FACTOR), 150);
	}

	private static float clamp(float value, float min, float max) {
		// Values below min return min and above max return max, so the fade's 1.04 becomes 1.
		return Math.min(max, Math.max(value, min));
	}
}
