/*
 * Line border painted as dashed rectangles in its line colour instead of solid lines.
 */
package serpro.receitanet.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicGraphicsUtils;

public final class BordaTracejada extends LineBorder {
    public BordaTracejada(Color color) {
        super(color);
    }

    public BordaTracejada(Color color, int thickness) {
        super(color, thickness);
    }

    @Override
    public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Color oldColor = g.getColor();
        g.setColor(lineColor);
        // Draws one dashed rectangle per pixel of thickness, each inset by i on all sides. For
        // example, thickness 2 on 100x40 draws 100x40 at (x,y) and 98x38 at (x+1,y+1).
        for (int i = 0; i < thickness; i++) {
            BasicGraphicsUtils.drawDashedRect(g, x + i, y + i, (width - i) - i, (height - i) - i);
        }
        g.setColor(oldColor);
    }
}
