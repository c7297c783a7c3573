package net.milenix.filterManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.dradedex.milenix.Msg;

/**
 * The controls shown below a filter's own controls while it is edited: the filter's name and the
 * preview, apply and cancel buttons.
 */
class FilterManagerUI extends JPanel {

	private final JLabel filterInfo = new JLabel();

	FilterManagerUI(FilterManager manager) {
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		JButton preview = new JButton(Msg.get("ui.preview"));
		preview.addActionListener(e -> manager.setGUIImage(manager.renderPreview()));
		JButton apply = new JButton(Msg.get("ok"));
		apply.addActionListener(e -> manager.applyFilter());
		JButton cancel = new JButton(Msg.get("cancel"));
		cancel.addActionListener(e -> manager.cancel());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(preview);
		buttons.add(cancel);
		buttons.add(apply);
		add(filterInfo, BorderLayout.NORTH);
		add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * Shows the name of the filter being edited.
	 */
	void loadFilterInfoPanel(MileNixImageFilter filter) {
		filterInfo.setText(filter.getProperties().getName());
		revalidate();
		repaint();
	}
}
