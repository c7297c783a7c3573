package se.dradedex.explorer;

import java.awt.GridBagLayout;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.Msg;

/**
 * What the explorer shows while no project is open: a prompt to drop images or folders here, and
 * buttons to start a new project, open one or add images. Files dropped here go to the explorer,
 * which makes or opens a project of them.
 */
public class JWelcomePanel extends JPanel {

    /** The prompt, the first step of the work flow shown to new users */
    public final JPanel promptPanel = new JPanel();

    public JWelcomePanel(MileNixExplorer context) {
        super(new GridBagLayout());
        setBackground(MileNixColor.text);
        promptPanel.setLayout(new BoxLayout(promptPanel, BoxLayout.Y_AXIS));
        promptPanel.setOpaque(false);
        promptPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        JLabel prompt = new JLabel(Msg.get("ui.dropImagesHere"), Icons.big("add-images"), SwingConstants.CENTER);
        prompt.setHorizontalTextPosition(SwingConstants.CENTER);
        prompt.setVerticalTextPosition(SwingConstants.BOTTOM);
        prompt.setFont(prompt.getFont().deriveFont(20f));
        prompt.setForeground(MileNixColor.textInactiveText);
        prompt.setAlignmentX(CENTER_ALIGNMENT);
        promptPanel.add(prompt);
        promptPanel.add(Box.createVerticalStrut(16));
        Box buttons = Box.createHorizontalBox();
        buttons.setAlignmentX(CENTER_ALIGNMENT);
        buttons.add(new JButton(context.parent.actions.newProjectAction));
        buttons.add(Box.createHorizontalStrut(8));
        buttons.add(new JButton(context.parent.actions.projectGalleryAction));
        buttons.add(Box.createHorizontalStrut(8));
        buttons.add(new JButton(context.addAction));
        promptPanel.add(buttons);
        add(promptPanel);
        setDropTarget(new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK, context.explorer));
    }
}
