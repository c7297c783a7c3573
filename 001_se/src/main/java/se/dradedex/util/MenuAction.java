package se.dradedex.util;

import javax.swing.Action;

/**
 * A menu item's alias of an action that is also used on tool bars: it has no icon, and an
 * internal name such as "cut-to-clipboard" (the text actions of Swing) is shown as "Cut to
 * clipboard".
 */
public class MenuAction extends AliasAction {

    public MenuAction(Action target) {
        super(target);
        putValue(SMALL_ICON, null);
        putValue(LARGE_ICON_KEY, null);
        Object name = target.getValue(NAME);
        if (name instanceof String && ((String) name).matches("[a-z]+(-[a-z]+)+")) {
            String s = name.toString().replace('-', ' ');
            putValue(NAME, Character.toUpperCase(s.charAt(0)) + s.substring(1));
        }
    }
}
