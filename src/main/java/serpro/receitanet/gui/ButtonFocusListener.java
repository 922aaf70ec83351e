/*
 * Shows a button's border only while it holds keyboard focus, turning border painting on when
 * focus arrives and off when it leaves.
 */
package serpro.receitanet.gui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;

final class ButtonFocusListener implements FocusListener {
    private JButton button;

    ButtonFocusListener(JButton b) {
        this.button = b;
    }

    public final void focusLost(FocusEvent e) {
        this.button.setBorderPainted(false);
    }

    public final void focusGained(FocusEvent e) {
        this.button.setBorderPainted(true);
    }
}
