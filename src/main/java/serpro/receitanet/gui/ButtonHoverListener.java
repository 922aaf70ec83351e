/*
 * Recolours a button's text on mouse hover: UiHelper's light colour while the pointer is over it,
 * and its primary colour once the pointer leaves.
 */
package serpro.receitanet.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

final class ButtonHoverListener extends MouseAdapter {
    private final JButton button;

    public final void mouseEntered(MouseEvent e) {
        this.button.setForeground(UiHelper.lightColor);
        super.mouseEntered(e);
    }

    public final void mouseExited(MouseEvent e) {
        this.button.setForeground(UiHelper.primaryColor);
    }

    ButtonHoverListener(JButton button) {
        this.button = button;
    }
}
