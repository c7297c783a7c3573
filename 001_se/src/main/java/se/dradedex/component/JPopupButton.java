package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import se.dradedex.milenix.MileNixColor;

/**
 * A button containing a popup menu and a right side arrow that triggers the menu.
 */
public class JPopupButton extends JButton
{
	/** The popup menu that will be displayed */
	private JPopupMenu popup;
	/** The drop down icon, makes a nice arrow */
	private Icon dropDownIcon;
	/** Is the popup visible? */
	private boolean popupVisible;
	/** Whether the arrow is pressed. */
	private boolean arrowPressed;
	/** The default action, if any. */
	private Action defaultAction;
	/** Listener for default action changes. */
	private PropertyChangeListener listener;

	/** Color of the separator line; the inactive text color without its alpha. */
	private static Color faintColor = new Color(MileNixColor.textInactiveText.getRed(), MileNixColor.textInactiveText.getGreen(), MileNixColor.textInactiveText.getBlue());

	/**
	 * Default construtor.
	 */
	public JPopupButton()
	{
		super();
		initialize();
	}

	/**
	 * Constructor with an icon.
	 * @param icon The icon
	 */
	public JPopupButton(Icon icon)
	{
		super(icon);
		initialize();
	}

	/**
	 * Constructor with a title
	 * @param text The button title.
	 */
	public JPopupButton(String text)
	{
		super(text);
		initialize();
	}

	/**
	 * Constructor with default action.
	 * @param a Action.
	 */
	public JPopupButton(Action a)
	{
		// The action is read before super so the text and icon are present from construction.
		// setAction then replaces the button's standard action binding with this class's own
		// listener.
		super((String) a.getValue(Action.NAME), (Icon) a.getValue(Action.SMALL_ICON));
		setAction(a);
		initialize();
	}

	/**
	 * Constructor with a title and an icon
	 * @param text The button title.
	 * @param icon The icon
	 */
	public JPopupButton(String text, Icon icon)
	{
		super(text, icon);
		initialize();
	}

	public void setAction(Action a)
	{
		// Only one action is tracked at a time. The old action's listener is detached before a new
		// one is attached, so stale actions cannot change this button.
		if (defaultAction != null)
			defaultAction.removePropertyChangeListener(listener);

		// This mirrors changes to the action's enabled state, name, icon and description onto the
		// button. The keys match the string values of the Action constants.
		listener = evt -> {
			switch (evt.getPropertyName())
			{
				case "enabled":
					boolean enabled = (Boolean) evt.getNewValue();
					setEnabled(enabled);
					break;
				case "Name":
					setText((String) evt.getNewValue());
					break;
				case "SmallIcon":
					setIcon((Icon) evt.getNewValue());
					break;
				case "ShortDescription":
					setToolTipText((String) evt.getNewValue());
					break;
			}
		};
		defaultAction = a;
		defaultAction.addPropertyChangeListener(listener);
		setEnabled(defaultAction.isEnabled());
		if (a.getValue(Action.NAME) != null)
			setText((String) a.getValue(Action.NAME));
		if (a.getValue(Action.SMALL_ICON) != null)
			setIcon((Icon) a.getValue(Action.SMALL_ICON));
		if (a.getValue(Action.SHORT_DESCRIPTION) != null)
			setToolTipText((String) a.getValue(Action.SHORT_DESCRIPTION));
	}

	public Action getAction()
	{
		return defaultAction;
	}

	public Dimension getPreferredSize()
	{
		Dimension pref = super.getPreferredSize();
		// The preferred width is never below 120 px, which leaves room for the label together with
		// the arrow strip.
		if (pref.width < 120)
			pref.width = 120;
		return pref;
	}

	public void setIcon(Icon i)
	{
		super.setIcon(i);
		validate();
	}

	/**
	 * Sets up the button with an arrow and empty popup menu.
	 */
	private void initialize()
	{
		setPopup(new JPopupMenu());
		popupVisible = false;

		addMouseListener(new MouseHandler());
		addActionListener(e -> {
			// arrowPressed was recorded at mouse press by MouseHandler. Without a default action,
			// every click toggles the menu.
			if (!isArrowPressed() && defaultAction != null)
			{
				defaultAction.actionPerformed(e);
				setSelected(false); // otherwise button will stay pressed
			}
			else
				togglePopupVisible();
		});
	}

	/**
	 * Returns whether the popup is visible or not.
	 */
	public boolean isPopupVisible()
	{
		return popupVisible;
	}

	/**
	 * Sets the popup visible or not.
	 */
	public void setPopupVisible(boolean popupVisible)
	{
		this.popupVisible = popupVisible;
		setSelected(popupVisible);
	}

	/**
	 * Returns the JPopupMenu.
	 */
	public JPopupMenu getPopup()
	{
		return popup;
	}

	/**
	 * Sets the popup menu.
	 */
	public void setPopup(JPopupMenu popup)
	{
		this.popup = popup;
		if (popup != null)
			popup.addPopupMenuListener(new PopupMenuListener()
			{
				public void popupMenuWillBecomeVisible(PopupMenuEvent e)
				{
					setPopupVisible(true);
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
				{
					setPopupVisible(false);
				}

				public void popupMenuCanceled(PopupMenuEvent e)
				{
					setPopupVisible(false);
				}
			});
	}

	/**
	 * Respond if the arrow has been pressed.
	 * @return a boolean
	 */
	public boolean isArrowPressed()
	{
		return arrowPressed;
	}

	/**
	 * Change status of th arrow.
	 * @param arrowPressed a boolean
	 */
	public void setArrowPressed(boolean arrowPressed)
	{
		this.arrowPressed = arrowPressed;
	}

	@Override
	public Component add(Component c)
	{
		return popup.add(c);
	}

	public JMenuItem add(Action a)
	{
		return popup.add(a);
	}

	/**
	 * Toggles the visible state of the popup.
	 */
	public void togglePopupVisible()
	{
		if (popup.isShowing())
			popup.setVisible(false);
		else
			popup.show(this, getWidth() - dropDownIcon.getIconWidth(), getHeight());
	}

	@Override
	public void setMargin(Insets m)
	{
		Icon ico = getDropDownIcon();
		// The right margin is widened by the arrow's width so that text and icon never overlap the
		// arrow.
		m = new Insets(m.top, m.left, m.bottom, m.right + ico.getIconWidth());
		super.setMargin(m);
	}

	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		int width = getWidth();
		int height = getHeight();

		// Gets the arrow icon and paints it to right of the button.
		Icon ico = getDropDownIcon();
		ico.paintIcon(this, g, width - ico.getIconWidth(), height / 2 - ico.getIconHeight() / 2);

		g.setColor(faintColor);
		// A one-pixel vertical separator, the height of the arrow icon, is drawn just left of the
		// arrow.
		int x = width - ico.getIconWidth() - 1;
		g.drawLine(x, (height - ico.getIconHeight()) / 2, x, (height + ico.getIconHeight()) / 2);
	}

	/**
	 * Is the given point above the drop down arrow.
	 * @param p the point to test.
	 * @return boolean whether it is above the drop down arrow.
	 */
	public boolean isAboveArrow(Point p)
	{
		return this.getWidth() - getDropDownIcon().getIconWidth() < p.x;
	}

	/** Mouse handler */
	private class MouseHandler extends MouseAdapter
	{
		/**
		 * Records whether the press was above the drop down arrow.
		 * @param e Mouse event.
		 */
		public void mousePressed(MouseEvent e)
		{
			JPopupButton.this.setArrowPressed(isAboveArrow(e.getPoint()));
		}
	}

	/**
	 * Fetch the drop down arrow.
	 * @return the arrow icon.
	 */
	public Icon getDropDownIcon()
	{
		if (dropDownIcon == null)
			setDropDownIcon(new MarginIcon(new Insets(4, 6, 4, 9), new DropDownIcon()));
		return dropDownIcon;
	}

	/**
	 * Set the drop down icon.
	 * @param dropDownIcon The icon
	 */
	public void setDropDownIcon(Icon dropDownIcon)
	{
		this.dropDownIcon = dropDownIcon;
	}
}
