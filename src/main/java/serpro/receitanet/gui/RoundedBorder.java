/*
 * Paints a one-pixel outline with corner arcs of 2 within the given area and reserves a fixed
 * 4-pixel inset on every side, whatever the component.
 */
package serpro.receitanet.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * Flat border drawn as a rounded rectangle in one colour.
 */
final class RoundedBorder extends AbstractBorder {
    private Color borderColor;

    public RoundedBorder(Color borderColor) {
        this.borderColor = borderColor;
    }

    public final void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        Color oldColor = g.getColor();
        g.setColor(this.borderColor);
        // Width and height shrink by one so the right and bottom edges stay inside the area: w=100
        // draws from x to x+99.
        g.drawRoundRect(x, y, w - 1, h - 1, 2, 2);
        // The previous colour is restored so later painting with the same Graphics is unaffected.
        g.setColor(oldColor);
    }

    public final Insets getBorderInsets(Component c) {
        return new Insets(4, 4, 4, 4);
    }

    /**
     * Fills the caller's Insets in place instead of allocating a new one.
     */
    public final Insets getBorderInsets(Component c, Insets insets) {
        insets.bottom = 4;
        insets.right = 4;
        insets.top = 4;
        insets.left = 4;
        return insets;
    }
}
