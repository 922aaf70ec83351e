/*
 * Metal text-field UI that gives each installed field a RoundedBorder in the chosen colour, black
 * by default. It also makes the field non-opaque so the parent's background shows around the
 * border.
 */
package serpro.receitanet.gui;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.metal.MetalTextFieldUI;

public final class BordaTextFieldUI extends MetalTextFieldUI {
    private Border borda;

    public BordaTextFieldUI(Color colorborder) {
        borda = new RoundedBorder(colorborder);
    }

    public BordaTextFieldUI() {
        this(Color.BLACK);
    }

    @Override
    public final void installUI(JComponent c) {
        super.installUI(c);
        c.setBorder(borda);
        c.setOpaque(false);
    }
}
