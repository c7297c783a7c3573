package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.util.function.Consumer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.JHtmlBox;

/**
 * Panel that shows one notification, with an optional icon at the west edge, the content in the
 * middle and a close button at the east. It can slide in and out by shifting its painting
 * vertically, and it can record in user preferences when it was shown or dismissed, keyed by the
 * content's hash code.
 */
public class JNotification extends JPanel implements Cloneable
{
	private static final long serialVersionUID = -6522909858899753232L;

	/**
	 * Each type bundles a background color, whether a brighter-to-base vertical gradient is
	 * painted, and an icon. A null icon, as for PLAIN, means no icon label is added.
	 */
	public static enum Type
	{
		MILENIX(new Color(100, 230, 100), true, Icons.big("dor-32-gradient")),
		SKIN(new Color(228, 183, 105), false, Icons.big("skin-24")),
		TIP(new Color(255, 255, 205), false, Icons.big("hint-24")),
		INFO(new Color(180, 200, 255), false, Icons.big("info-24")),
		WARNING(new Color(255, 255, 100), false, Icons.big("warning-24")),
		ERROR(new Color(220, 100, 100), false, Icons.big("error-24")),
		PLAIN(Color.orange, false, null);

		public final Color color;
		public final boolean gradientBackground;
		public final Icon icon;

		Type(Color color, boolean gradientBackground, Icon icon)
		{
			this.color = color;
			this.gradientBackground = gradientBackground;
			this.icon = icon;
		}
	}

	public static enum Priority
	{
		HIGH, NORMAL, LOW, DISCRETE;
	}

	private JComponent content = new JPanel();

	private JPanel contentPanel = new JPanel(new MiddleLayout());

	private JLabel iconLabel = null;

	public JPlainButton abortButton = new JPlainButton(Icons.get("cls", 14), Icons.get("cls-1", 14));

	private int yOffset = 0;

	private int expiration = 0;

	private Priority priority = Priority.NORMAL;

	private boolean backgroundGradient = false;

	private Preferences prefs;

	private static final String LAST_DISMISSED_KEY = "lastDismissedNotification";

	private static final String LAST_SHOWN_KEY = "lastShownNotification";

	/**
	 * If true; when dismissed, the time is saved in a preferences system. If the same notification is shown with the same preferences node there will be information of when it was
	 * dismissed. <br/>
	 * Default is false, to really save the dismissal data for later use you must call setRememberDismissed(true).
	 */
	private boolean rememberDismissed = false;

	private boolean rememberShown = false;

	private boolean dismissed = false;

	private boolean inPopup = false;

	private boolean shownInPopup = false;

	public boolean wasShownInPopup()
	{
		return shownInPopup;
	}

	public void setShownInPopup(boolean shownInPopup)
	{
		this.shownInPopup = shownInPopup;
	}

	public boolean isInPopup()
	{
		return inPopup;
	}

	public void setInPopup(boolean inPopup)
	{
		this.inPopup = inPopup;
	}

	public boolean isDismissed()
	{
		return dismissed;
	}

	public void setDismissed(boolean dismissed)
	{
		this.dismissed = dismissed;
	}

	public JNotification(JComponent content)
	{
		super(new BorderLayout());
		init(content);
	}

	public JNotification(JComponent content, Type type)
	{
		super(new BorderLayout());
		init(content);
		setType(type);
	}

	public JNotification(String htmlText)
	{
		super(new BorderLayout());
		// Line breaks such as "<br>", "<br/>" and "<br />" are turned into spaces, so the HTML
		// text is laid out as one flowing paragraph.
		init(new JHtmlBox(htmlText.replaceAll("<br */*>", " ")));
	}

	public JNotification(String htmlText, Type type)
	{
		super(new BorderLayout());
		init(new JHtmlBox(htmlText.replaceAll("<br */*>", " ")));
		setType(type);
	}

	/**
	 * A JPanel-based notification that is initially empty.
	 */
	public JNotification()
	{
		super(new BorderLayout());
		init(new JPanel());
	}

	/**
	 * Will remove all dismissal information from previous use.
	 * @throws BackingStoreException
	 */
	public static void forgetAllDismissed() throws BackingStoreException
	{
		// This deletes the whole "lastDismissed" child node of this package's user preferences,
		// which covers every notification and not just this one.
		Preferences node = Preferences.userNodeForPackage(JNotification.class).node(LAST_DISMISSED_KEY);
		node.removeNode();
	}

	/**
	 * Will remove all shown information from previous use.
	 * @throws BackingStoreException
	 */
	public static void forgetAllShown() throws BackingStoreException
	{
		Preferences node = Preferences.userNodeForPackage(JNotification.class).node(LAST_SHOWN_KEY);
		node.removeNode();
	}

	public void setType(Type type)
	{
		setBackground(type.color);
		setBackgroundGradient(type.gradientBackground);
		setIcon(type.icon);
	}

	public int getExpiration()
	{
		return expiration;
	}

	public JLabel getIconLabel()
	{
		return iconLabel;
	}

	/**
	 * Set the duration (seconds) before the notification is automatically closed.
	 * @param secs Set to 0 to disable.
	 */
	public void setExpiration(int secs)
	{
		expiration = secs;
	}

	public Priority getPriority()
	{
		return priority;
	}

	public void setPriority(Priority priority)
	{
		this.priority = priority;
	}

	public boolean isBackgroundGradient()
	{
		return backgroundGradient;
	}

	public void setBackgroundGradient(boolean gradientBackground)
	{
		this.backgroundGradient = gradientBackground;
	}

	public boolean isRememberDismissed()
	{
		return rememberDismissed;
	}

	public void setRememberDismissed(boolean rememberDismissed)
	{
		this.rememberDismissed = rememberDismissed;
	}

	public boolean isRememberShown()
	{
		return rememberShown;
	}

	public void setRememberShown(boolean rememberShown)
	{
		this.rememberShown = rememberShown;
	}

	public long getLastShown()
	{
		// get preference node
		Preferences p = getPreferences().node(LAST_SHOWN_KEY);
		// The key is the content's hash code, so two notifications whose content hashes alike
		// share one record. If nothing is stored, 0 is returned, which is the value isShownBefore
		// treats as "never".
		return p.getLong(String.valueOf(content.hashCode()), 0);
	}

	public boolean isShownBefore()
	{
		return getLastShown() > 0;
	}

	public boolean isDismissedBefore()
	{
		return getLastDismissed() > 0;
	}

	/**
	 * Set to 0 to remove association.
	 * @param time
	 */
	public void setLastShown(long time)
	{
		// get preference node
		Preferences p = getPreferences().node(LAST_SHOWN_KEY);

		// save value
		String key = String.valueOf(content.hashCode());
		// 0 or a negative time removes the entry instead of storing it, which keeps "absent" and
		// "0" meaning the same thing for getLastShown.
		if (time > 0)
			p.putLong(key, time);
		else
			p.remove(key);

		// flush preferences
		try
		{
			// Flushing right away persists the value even if the program ends abruptly. A store
			// failure is rethrown unchecked, so callers of setVisible and dismiss can see it.
			p.flush();
		}
		catch (BackingStoreException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Set to 0 to remove association.
	 * @param time
	 */
	public void setLastDismissed(long time)
	{
		// get preference node
		Preferences p = getPreferences().node(LAST_DISMISSED_KEY);

		// save value
		String key = String.valueOf(content.hashCode());
		if (time > 0)
			p.putLong(key, time);
		else
			p.remove(key);

		// flush preferences
		try
		{
			p.flush();
		}
		catch (BackingStoreException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Use only if this notification was actually shown by the time of this call. The date is read from the user preferences of this package and is associated with the
	 * notification through its content's hash code.
	 * @return 0 if no time found, otherwise the result of System.currentTimeMillis() at the time of dismission of this notification.
	 */
	public long getLastDismissed()
	{
		// get preference node
		Preferences p = getPreferences().node(LAST_DISMISSED_KEY);
		// retrieve time
		return p.getLong(String.valueOf(content.hashCode()), 0);
	}

	/**
	 * The node is created lazily and synced once, on first use, so later reads see values written
	 * by other instances. getClass() is used here, so a subclass reads a different package node
	 * than the static forget methods, which use JNotification.class.
	 */
	private Preferences getPreferences()
	{
		// get a Preferences
		if (prefs == null)
		{
			prefs = Preferences.userNodeForPackage(getClass());
			try
			{
				prefs.sync();
			}
			catch (BackingStoreException ex)
			{
				throw new RuntimeException(ex);
			}
		}
		return prefs;
	}

	public void dismiss()
	{
		// The panel is hidden before the dismissal is recorded. Listeners get "dismissed" only
		// after the time has been saved.
		setVisible(false);

		// save dismissal date
		if (rememberDismissed)
			setLastDismissed(System.currentTimeMillis());

		dismissed = true;
		firePropertyChange("dismissed", false, true);
	}

	private void init(JComponent content)
	{
		contentPanel.setOpaque(false);
		add(contentPanel);

		// This default orange is replaced when setType is called, which happens in the
		// constructors that take a Type.
		setBackground(new Color(240, 155, 44));

		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		abortButton.setRealBorder(BorderFactory.createEmptyBorder(0, 1, 1, 0));
		abortButton.addActionListener(e -> {
			dismiss();
		});

		JPanel eastPanel = new JPanel(new BorderLayout());
		eastPanel.setOpaque(false);
		eastPanel.add(abortButton, BorderLayout.NORTH);
		add(eastPanel, BorderLayout.EAST);

		setContent(content);
	}

	/**
	 * Before the first layout the height is 0, so the preferred height is used instead. That lets
	 * rollDown start fully hidden even when the panel has never been laid out.
	 */
	private int getIntendedHeight()
	{
		int height = getHeight();
		if (height == 0)
			height = getPreferredSize().height;
		return height;
	}

	/**
	 * Without animation, show this notification.
	 */
	public void jumpDown()
	{
		yOffset = 0;
		repaint();
	}

	/**
	 * Animate a close, will block the calling thread.
	 */
	public void rollUp()
	{
		try
		{
			final int height = getIntendedHeight();
			// The offset moves 5 px every 20 ms. For a 42 px height that means y = 0, -5, ...,
			// -40, and then the line after the loop snaps it to -42. Interruption ends the
			// animation early and leaves the offset wherever it was.
			for (int y = 0; y >= -height; y -= 5)
			{
				yOffset = y >= -height ? y : -height;
				repaint();
				Thread.sleep(20);
			}
			yOffset = -height;
			repaint();
		}
		catch (InterruptedException ie)
		{
		}
	}

	/**
	 * Animate a show, will block the calling thread.
	 */
	public void rollDown()
	{
		try
		{
			// This is the reverse of rollUp: it starts at -height and steps by 5 toward 0, and the
			// final assignment makes sure the offset lands exactly on 0.
			for (int y = -getIntendedHeight(); y <= 0; y += 5)
			{
				yOffset = y <= 0 ? y : 0;
				repaint();
				Thread.sleep(20);
			}
			yOffset = 0;
			repaint();
		}
		catch (InterruptedException ie)
		{
		}
	}

	public JComponent getContent()
	{
		return content;
	}

	public void setContent(JComponent content)
	{
		contentPanel.removeAll();

		if (content instanceof JHtmlBox)
		{
			((JHtmlBox) content).styleMe();
		}

		this.content = content;
		if (content != null)
		{
			// The content is made non-opaque so that the panel's color or gradient shows through.
			// Passing null clears the middle area but leaves content null, and then the hash-code
			// based preference methods would fail.
			content.setOpaque(false);
			contentPanel.add(content);
		}
	}

	public void setIcon(Icon icon)
	{
		if (iconLabel != null)
		{
			// Any previous icon label is removed first, so at most one icon ever occupies the west
			// position.
			remove(iconLabel);
			iconLabel = null;
		}

		if (icon != null)
		{
			iconLabel = new JLabel(icon);
			iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
			add(iconLabel, BorderLayout.WEST);
		}
	}

	public void setCloseButtonToolTipText(String toolTip)
	{
		abortButton.setToolTipText(toolTip);
	}

	public void onLinkClicked(Consumer<HyperlinkEvent> consumer)
	{
		// Only JHtmlBox content supports link callbacks; for any other content this throws
		// IllegalStateException.
		if (getContent() instanceof JHtmlBox)
			((JHtmlBox) getContent()).onLinkClicked(consumer);
		else
			throw new IllegalStateException("No html content");
	}

	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);

		// save last shown date
		if (visible)
			if (rememberShown)
				setLastShown(System.currentTimeMillis());
	}

	/**
	 * The panel's full bounds are filled first with the parent's background, then everything is
	 * painted shifted by yOffset. Without this, the strip that is uncovered during a roll would
	 * keep stale pixels.
	 */
	@Override
	public void paint(Graphics g)
	{
		// copy graphics
		Graphics g2 = g.create();

		// fill entire old area
		if (getParent() != null)
		{
			g2.setColor(getParent().getBackground());
			g2.fillRect(0, 0, getWidth(), getHeight());
		}

		// translate to new global area
		g2.translate(0, yOffset);

		// paint component
		try
		{
			super.paint(g2);
		}
		finally
		{
			g2.dispose();
		}
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		Graphics2D g2 = (Graphics2D) g;

		// for old notifications
		if (dismissed)
		{
			if (shownInPopup)
			{
				AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f);
				g2.setComposite(composite);
			}
		}
		else if (inPopup)
		{
			firePropertyChange("paintedOldNotification", false, true);
			dismissed = true;
		}

		if (!backgroundGradient)
			return;

		Insets in = new Insets(0, 0, 0, 0);

		int w = getWidth() - in.left - in.right;
		int h = getHeight() - in.top - in.bottom;

		Color topColor = (getBackground()).brighter();
		Color bottomColor = getBackground();

		// The gradient runs from a brighter version of the background at the top to the plain
		// background at the bottom edge. The insets are all zero, so it covers the whole panel.
		GradientPaint gradient = new GradientPaint(in.left, in.top, topColor, in.left, h, bottomColor, false);

		g2.setPaint(gradient);
		g2.fillRect(in.left, in.top, w, h);
	}

	/**
	 * Equality here means equal content hash codes, the same key the stored preferences use.
	 */
	public boolean contentEquals(JNotification noti)
	{
		return contentHashCode() == noti.contentHashCode();
	}

	public int contentHashCode()
	{
		return content.hashCode();
	}

}
