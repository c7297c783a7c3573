/*
 * Builds the page design area as a tabbed pane of three titled sub panels: page colors, boxes and
 * lightbox design. All of them lay out pickers and controls held by the owning Gui. A state
 * monitor in the lightbox tab switches between opacity and explicit arrow controls as the display
 * mode changes. The tabbed pane fills this panel with no gaps.
 */
package pridalix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.StateMonitor;

class PageDesignPanel extends ControlPanel
{
	final Gui owner;

	ControlPanel pageColors;
	ControlPanel boxes;
	ControlPanel lightboxDesign;
	JTabbedPane pageDesignTabs;

	/**
	 * The layout must be a BorderLayout, because its gaps are later set through a cast to that
	 * class; any other layout manager throws ClassCastException.
	 */
	PageDesignPanel(Gui owner,LayoutManager layout){
		super(layout);
		this.owner = owner;

		// The sub panels read the owner, so they are built once it is set
		pageColors = new ControlPanel() {{
			setBorder(BorderFactory.createTitledBorder(owner.getText("ui.pageColors")));
			add("",new JLabel(owner.getText("ui.background")));
			add("tab",owner.pageBgColorPicker);
			add("br",new JLabel(owner.getText("ui.text")));
			add("tab",owner.pageFgColorPicker);
			add("br",new JLabel(owner.getText("ui.headingColor")));
			add("tab",owner.pageHeadingColorPicker);
			add("br",new JLabel(owner.getText("ui.link")));
			add("tab",owner.pageLinkColorPicker);
			add("br",new JLabel(owner.getText("ui.invertedUI")));
			add("tab",owner.uiColorPicker);
		}};

		boxes = new ControlPanel() {{
			setBorder(BorderFactory.createTitledBorder(owner.getText("ui.boxes")));
			add("",new JLabel(owner.getText("ui.background")));
			add("tab",owner.boxBgColorPicker);
			add("br",new JLabel(owner.getText("ui.text")));
			add("tab",owner.boxFgColorPicker);
			add("br",new JLabel(owner.getText("ui.boxShadow")));
			add("tab",owner.boxShadow);
		}};

		lightboxDesign = new ControlPanel() {{
			setBorder(BorderFactory.createTitledBorder(owner.getText("ui.lightboxDesign")));
			add("",new JLabel(owner.getText("ui.background")));
			add("tab",owner.overlayColors);
			add("br",new JLabel(owner.getText("ui.displayControls")));
			add("tab",owner.lightboxDisplayControls);
			add("br tab",owner.lightboxControlsOpacity);
			add("br",new JLabel(owner.getText("ui.buttons")));
			add("tab",owner.navArrowSize);
			add("br",new JLabel(owner.getText("ui.arrows")));
			add("tab",owner.navArrowThickness);
			add("br",new JLabel(owner.getText("ui.shape")));
			add("tab",owner.navArrowShape);
			// Display mode index 0 counts as explicit controls: the size, thickness and shape
			// settings are shown and opacity is hidden. Any other index reverses this, so
			// selecting index 1 shows only the opacity control.
			new StateMonitor(){
				public void onChange() {
					int s = owner.lightboxDisplayControls.getSelectedIndex();
					boolean explicit = s==0;
					owner.lightboxControlsOpacity.setVisible(!explicit);
					owner.navArrowSize.setVisible(explicit);
					owner.navArrowThickness.setVisible(explicit);
					owner.navArrowShape.setVisible(explicit);
				}
			}.add(owner.lightboxDisplayControls).done();
		}};

		// The tabs have empty titles and are recognised by their icons, with the localized name
		// given as the tooltip.
		pageDesignTabs = new JTabbedPane(){{
			addTab("",Gui.colorsIcon, pageColors, owner.getText("ui.colors"));
			addTab("",Gui.siteIcon, boxes, owner.getText("ui.boxes"));
			addTab("",Gui.designIcon, lightboxDesign, owner.getText("ui.lightbox"));
		}};

		((BorderLayout)this.getLayout()).setVgap(0);
		((BorderLayout)this.getLayout()).setHgap(0);
		// The preferred size is 520 by 580; the maximum allows widening to 600 but no extra
		// height.
		pageDesignTabs.setPreferredSize(new Dimension(520,580));
		pageDesignTabs.setMaximumSize(new Dimension(600,580));
		// With no constraint given, BorderLayout places the tabs in its center region, so they
		// take all the space.
		this.add(pageDesignTabs);
	}
}
