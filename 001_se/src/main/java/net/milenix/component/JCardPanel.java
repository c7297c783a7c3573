package net.milenix.component;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JPanel;

/**
 * A panel showing one of its components (cards) at a time. A card is added with its name as
 * constraint; the first card added is shown first. Showing another card fires a "selectedCard"
 * property change with the old and the new card.
 */
public class JCardPanel extends JPanel {

    private final CardLayout cardLayout = new CardLayout();
    private final Map<Component, String> names = new IdentityHashMap<>();

    public JCardPanel() {
        setLayout(cardLayout);
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        String name = constraints instanceof String ? (String) constraints : "card" + System.identityHashCode(comp);
        names.put(comp, name);
        super.addImpl(comp, name, index);
    }

    @Override
    public void remove(int index) {
        Component old = getSelectedCard();
        Component comp = getComponent(index);
        super.remove(index);
        names.remove(comp);
        if (comp == old) {
            firePropertyChange("selectedCard", old, getSelectedCard());
        }
    }

    /**
     * The card shown, or null when there is none.
     */
    public Component getSelectedCard() {
        for (Component c : getComponents()) {
            if (c.isVisible()) {
                return c;
            }
        }
        return null;
    }

    public void setSelectedCard(Component card) {
        String name = names.get(card);
        if (name == null) {
            throw new IllegalArgumentException("Not a card of this panel: " + card);
        }
        Component old = getSelectedCard();
        cardLayout.show(this, name);
        firePropertyChange("selectedCard", old, card);
    }
}
