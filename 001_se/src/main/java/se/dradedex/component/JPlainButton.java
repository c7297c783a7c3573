package se.dradedex.component;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A button that is only a label, image or both. There is no decorative border or background like with regular JButton. Optionally there is an empty border around, the thickness of this border
 * can be controlled with constructor "int margin".
 * <p>
 * The rollover icon can be given by the {@link Action} under the key "rolloverIcon". Otherwise, if the default icon is of type {@link ImageIcon}, the rollover for this button will be derived
 * from it by making it brighter.
 * </p>
 */
@SuppressWarnings("serial")
public class JPlainButton extends JButton
{
	protected boolean showLabel = true;
	private int margin = 3;

	public JPlainButton(String text, Icon icon)
	{
		super(null, icon);
		setText(text);
		init();
	}

	public JPlainButton(Action a)
	{
		super();
		setAction(a);
		init();
	}

	/**
	 * No super(a) call is made here, so showLabel is already set before setAction applies the
	 * action's text through the overridden setText.
	 */
	public JPlainButton(Action a, boolean showLabel)
	{
		this.showLabel = showLabel;
		setAction(a);
		init();
	}

	public JPlainButton(Action a, boolean showLabel, int margin)
	{
		this.showLabel = showLabel;
		setAction(a);
		this.margin = margin;
		init();
	}

	public JPlainButton(String text)
	{
		super();
		setText(text);
		init();
	}

	public JPlainButton(Icon icon)
	{
		super(icon);
		init();
	}

	public JPlainButton(Icon icon, int margin)
	{
		super(icon);
		this.margin = margin;
		init();
	}

	/**
	 * The explicit rollover icon is set after init and after super(icon). The earlier setIcon call
	 * has already installed a brightened rollover, and this line replaces it.
	 */
	public JPlainButton(Icon icon, Icon rolloverIcon)
	{
		super(icon);
		init();
		setRolloverEnabled(true);
		setRolloverIcon(rolloverIcon);
	}

	public JPlainButton()
	{
		super();
		init();
	}

	/**
	 * Default is true.
	 * @return
	 */
	public boolean isShowLabel()
	{
		return showLabel;
	}

	/**
	 * If false, text passed to setText() is shown as tool tip instead of as label.
	 * @param showLabel
	 */
	public void setShowLabel(boolean showLabel)
	{
		this.showLabel = showLabel;
	}

	private ButtonUI ui = new BasicButtonUI();

	/**
	 * The UI is always the same BasicButtonUI instance, so a look-and-feel change does not restore
	 * native button decoration.
	 */
	@Override
	public void updateUI()
	{
		setUI(ui);
		setFont((Font) UIManager.get("Button.font"));
	}

	/**
	 * Ignored; use {@link #setRealBorder(Border)} instead.
	 */
	@Override
	public void setBorder(Border border)
	{
	}

	public void setRealBorder(Border border)
	{
		super.setBorder(border);
	}

	private void init()
	{
		updateUI();
		super.setBorder(BorderFactory.createEmptyBorder(margin, margin, margin, margin));

		setContentAreaFilled(false);
		setBorderPainted(false);

		setFocusable(false);
	}

	/**
	 * Also sets the rollover icon, taken from the action or derived by brightening an {@link ImageIcon}.
	 */
	@Override
	public void setIcon(Icon defaultIcon)
	{
		super.setIcon(defaultIcon);

		if (defaultIcon != null)
		{
			setRolloverEnabled(true);
			Action action = getAction();
			if (action != null)
			{
				Icon rolloverIcon = (Icon) action.getValue("rolloverIcon");
				if (rolloverIcon != null)
				{
					setRolloverIcon(rolloverIcon);
					return;
				}
			}
			if (defaultIcon instanceof ImageIcon)
			{
				// The action's "rolloverIcon" value wins if present. Otherwise the rollover is the
				// icon scaled to 1.2 times brightness. Icons that are not ImageIcon keep whatever
				// rollover was set before.
				setRolloverIcon(brighten((ImageIcon) defaultIcon, 1.2f));
			}
		}
		else
		{
			setRolloverEnabled(false);
		}
	}

	@Override
	public void setText(String text)
	{
		if (showLabel)
			super.setText(text);
		else
			setToolTipText(text);
	}

	private static Icon brighten(ImageIcon icon, float value)
	{
		return new BrightnessIcon(icon, value);
	}

	public static class BrightnessIcon implements Icon
	{
		private final Icon delegate;
		private final float brightnessFactor;

		public BrightnessIcon(Icon delegate, float brightnessFactor)
		{
			this.delegate = delegate;
			this.brightnessFactor = brightnessFactor;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			if (delegate == null)
				return;

			Graphics2D g2 = (Graphics2D) g.create();
			try
			{
				// The icon is rendered at the device scale, for example 2.0 on a HiDPI screen: a
				// 14 px icon becomes a 28 px buffer, then the brightness is rescaled and the
				// result is drawn back at 14 px, which keeps it sharp.
				double scaleX = 1d, scaleY = 1d;

				GraphicsConfiguration gc = c.getGraphicsConfiguration();
				if (gc != null)
				{
					AffineTransform tx = g2.getTransform();
					scaleX = tx.getScaleX();
					scaleY = tx.getScaleY();
				}

				int w = (int) Math.ceil(delegate.getIconWidth() * scaleX);
				int h = (int) Math.ceil(delegate.getIconHeight() * scaleY);

				BufferedImage temp = c.getGraphicsConfiguration().createCompatibleImage(w, h, Transparency.TRANSLUCENT);
				Graphics2D tg = temp.createGraphics();
				try
				{
					tg.scale(scaleX, scaleY);
					delegate.paintIcon(c, tg, 0, 0);
				}
				finally
				{
					tg.dispose();
				}

				// RescaleOp multiplies every band, including alpha where present, by the factor,
				// and results are clamped at 255.
				RescaleOp rescale = new RescaleOp(brightnessFactor, 0, null);
				temp = rescale.filter(temp, null);
				g2.drawImage(temp, x, y, delegate.getIconWidth(), delegate.getIconHeight(), null);
			}
			finally
			{
				g2.dispose();
			}
		}

		@Override
		public int getIconWidth()
		{
			return delegate.getIconWidth();
		}

		@Override
		public int getIconHeight()
		{
			return delegate.getIconHeight();
		}
	}
}
