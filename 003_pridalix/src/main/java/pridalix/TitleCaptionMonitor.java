/*
 * Shows the custom title caption pane only while the selected title caption preset is the custom
 * marker.
 */
package pridalix;

import se.dradedex.component.StateMonitor;

class TitleCaptionMonitor extends StateMonitor
{
	final HeaderPanel panel;

	TitleCaptionMonitor(HeaderPanel panel){
		super();
		this.panel = panel;
	}

	public void onChange(){
		String s = panel.owner.getSelectedValue(panel.owner.titleCaptionPresets);
		panel.titleCaptionPane.setVisible(s.equals("<!--custom-->"));
	}
}
