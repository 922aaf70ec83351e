/*
 * Shows a check box's border only while it has keyboard focus, painting it on focus gain and
 * hiding it on focus loss.
 */
package serpro.receitanet.gui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JCheckBox;

final class CheckBoxFocusListener implements FocusListener {
    private JCheckBox checkBox;

    CheckBoxFocusListener(JCheckBox b) {
        this.checkBox = b;
    }

    public final void focusLost(FocusEvent e) {
        this.checkBox.setBorderPainted(false);
    }

    public final void focusGained(FocusEvent e) {
        this.checkBox.setBorderPainted(true);
    }
}
