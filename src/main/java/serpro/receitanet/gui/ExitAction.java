/*
 * Action labelled "Sair" that asks the main panel's frame to close by dispatching a WINDOW_CLOSING
 * event to it rather than disposing the frame directly.
 */
package serpro.receitanet.gui;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

final class ExitAction extends AbstractAction {
    /**
     * Only its frame field is used, as the event's target and source.
     */
    private MainPanel window;

    public ExitAction(MainPanel window, Icon icon) {
        super("Sair", icon);
        this.window = window;
    }

    public final void actionPerformed(ActionEvent e) {
        // Exit follows the frame's normal close handling.
        this.window.frame.dispatchEvent(
                new WindowEvent(this.window.frame, WindowEvent.WINDOW_CLOSING));
    }
}
