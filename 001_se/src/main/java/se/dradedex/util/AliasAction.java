package se.dradedex.util;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/** 
 * Utility class that can be instantiated with another Action object as its target.
 * It will copy all properties from the target and will follow its enabled and 
 * disabled states. Calling actionPerformed() on this object will also trigger 
 * actionPerformed on its target. It will not poll target but instead listen to
 * any property changes, properties changed manually through putValue() are not
 * overwritten from target.
 *
 * @see AbstractAction
 * 
 */
public class AliasAction extends AbstractAction implements PropertyChangeListener {
    
    /** Target action */
    protected Action target;
    /** Blocked action keys that are not polled from target */
    protected Set<String> blockedKeys = new HashSet<String>();
    
    /** Constructor. 
     * 
     * @param target Action to alias
     */
    public AliasAction(Action target) {
        setAction(target);
    }
    
    /** Constructor. 
     * 
     * @param target Action to alias
     * @param name Override name
     * 
     */
    public AliasAction(Action target, String name) {
        this(target);
        putValue(NAME, name);
    }
    
    /** Constructor. 
     * 
     * @param target Action to alias
     * @param icon Override icon
     * 
     */
    public AliasAction(Action target, Icon icon) {
        this(target);
        putValue(SMALL_ICON, icon);
    }
    
    /** Constructor. 
     * 
     * @param target Action to alias
     * @param name Override name
     * @param icon Override icon
     * 
     */
    public AliasAction(Action target, String name, Icon icon) {
        this(target);
        putValue(NAME, name);
        putValue(SMALL_ICON, icon);
    }
    
    /** Set a new target for the action, copying its properties and listening on 
     * actions changes. If passing null the action will become totally disabled.
     * Copied values can be overridden through putValue() unless they are rewritten
     * from target.
     * 
     * @param target The new target
     * 
     */
    public void setAction(Action target) {
        // Detach from the old target so its property changes no longer reach this alias.
        if (this.target != null) {
            this.target.removePropertyChangeListener(this);
        }
        this.target = target;
        if (target != null) {
            // Get copies of standard values
            copyValue(ACCELERATOR_KEY);
            copyValue(ACTION_COMMAND_KEY);
            copyValue(DISPLAYED_MNEMONIC_INDEX_KEY);
            copyValue(LARGE_ICON_KEY);
            copyValue(LONG_DESCRIPTION);
            copyValue(MNEMONIC_KEY);
            copyValue(NAME);
            copyValue(SELECTED_KEY);
            copyValue(SHORT_DESCRIPTION);
            copyValue(SMALL_ICON);
            // Mirrors the target's flag, although isEnabled also checks the target directly.
            setEnabled(target.isEnabled());
            target.addPropertyChangeListener(this);
        } else {
            setEnabled(false);
        }
    }
    
    /** 
     * Get the target of the action.
     * 
     * @return Target
     * 
     */
    public Action getAction() {
        return target;
    }
    
    // Copies target value to this action if not blocked
    private void copyValue(String key) {
        if (!blockedKeys.contains(key)) {
            // Uses super.putValue so that copying does not mark the key as blocked.
            super.putValue(key, target.getValue(key));
        }
    }
    
    @Override
    public void putValue(String key, Object newValue) {
        // Allow custom values but block them from being replaced
        blockedKeys.add(key);
        super.putValue(key, newValue);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        target.actionPerformed(e);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String key = evt.getPropertyName();
        if (!blockedKeys.contains(key)) {
            // Copy new property value from target
            super.putValue(key, evt.getNewValue());
        }
    }
    
    @Override
    public boolean isEnabled() {
        // Only enabled when target exists and is enabled
        return super.isEnabled() && target != null && target.isEnabled();
    }
}
