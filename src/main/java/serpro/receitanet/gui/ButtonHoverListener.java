package serpro.receitanet.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

/**
 * Swaps the button text colour on hover: light while the pointer is over it, primary once it
 * leaves.
 */
final class ButtonHoverListener extends MouseAdapter {
    private final JButton button;

    /**
     * The byte argument only tells this constructor apart from the package one and is ignored.
     */
    private ButtonHoverListener(MainPanel panel, JButton button, byte i) {
        this.button = button;
    }

    public final void mouseEntered(MouseEvent e) {
        this.button.setForeground(UiHelper.lightColor);
        super.mouseEntered(e);
    }

    public final void mouseExited(MouseEvent e) {
        this.button.setForeground(UiHelper.primaryColor);
    }

    ButtonHoverListener(MainPanel panel, JButton button) {
        this(panel, button, (byte) 0);
    }
}
