/*
 * Builds the background audio settings panel: a playlist editor, an initial volume spinner, and
 * checkboxes for autoplay, looping, retaining position, slideshow control and muting. All label
 * and tooltip texts are looked up through the owning Gui by key. Everything is created and laid
 * out in the constructor, and the fields stay open to the package so other code can read them.
 */
package pridalix;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JPlaylist;
import se.dradedex.component.WrappableJLabel;

class AudioPanel extends ControlPanel
{
	final Gui owner;

	JPlaylist backgroundAudio = new JPlaylist();
	JCheckBox backgroundAudioAutoPlay;
	JSpinner backgroundAudioVolume;
	JCheckBox backgroundAudioSlideshowControl;
	JCheckBox muteBackgroundAudio;
	JCheckBox backgroundAudioLoop;
	JCheckBox backgroundAudioRetainPosition;
	WrappableJLabel autostartNotice;

	AudioPanel(Gui owner){
		super();
		this.owner = owner;
		backgroundAudioAutoPlay = new JCheckBox(owner.getText("ui.autoStart"));
		// Initial volume starts at 25 and can range from 1 to 100 in steps of 1; the "%" label
		// added after it shows the unit.
		backgroundAudioVolume = new JSpinner(new SpinnerNumberModel(25,1,100,1));
		backgroundAudioSlideshowControl = new JCheckBox(owner.getText("ui.slideshowControl"));
		// Muting and retaining position (below) start selected; the other checkboxes start
		// cleared.
		muteBackgroundAudio = new JCheckBox(owner.getText("ui.muteBackgroundAudio"), true);
		backgroundAudioLoop = new JCheckBox(owner.getText("ui.loop"));
		backgroundAudioRetainPosition = new JCheckBox(owner.getText("ui.retainPosition"), true);
		autostartNotice = new WrappableJLabel("<html><i>" + owner.getText("ui.autostartNotice") + "</i></html>");
		backgroundAudioSlideshowControl.setToolTipText(owner.getText("ui.slideshowControlInfo"));
		muteBackgroundAudio.setToolTipText(owner.getText("ui.muteBackgroundAudioInfo"));
		backgroundAudioRetainPosition.setToolTipText(owner.getText("ui.retainPositionInfo"));
		// Fixes the notice width at 480 so that long localized text wraps instead of widening the
		// panel.
		autostartNotice.setPreferredWidth(480);

		add("br hfill",backgroundAudio);
		add("br",new JLabel(owner.getText("ui.initialVolume")));
		add("",backgroundAudioVolume);
		add("",new JLabel("%"));
		add("br",backgroundAudioAutoPlay);
		add("tab",backgroundAudioLoop);
		add("br",backgroundAudioRetainPosition);
		add("br",backgroundAudioSlideshowControl);
		add("br",muteBackgroundAudio);
		add("br",new JLabel(owner.infoIcon));
		add("",autostartNotice);
	}
}
