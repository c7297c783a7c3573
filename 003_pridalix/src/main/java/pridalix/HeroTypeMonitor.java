/*
 * Shows the desaturate and prefer-theme-image options only when the hero type index is above 1;
 * for example index 2 shows them.
 */
package pridalix;

import se.dradedex.component.StateMonitor;

class HeroTypeMonitor extends StateMonitor
{
	final HeaderPanel panel;

	HeroTypeMonitor(HeaderPanel panel){
		super();
		this.panel = panel;
	}

	public void onChange(){
		boolean usesImage = panel.owner.heroType.getSelectedIndex()>1;
		panel.owner.heroImageDesaturate.setVisible(usesImage);
		panel.preferThemeImage.setVisible(usesImage);
	}
}
