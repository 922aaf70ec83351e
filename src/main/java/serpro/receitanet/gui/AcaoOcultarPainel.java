/*
 * Action that hides the given about dialog without disposing it, so the dialog can be shown again;
 * the label and icon go straight to AbstractAction.
 */
package serpro.receitanet.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

final class AcaoOcultarPainel extends AbstractAction {
    private AboutDialog painel;

    AcaoOcultarPainel(AboutDialog abdl, String label, Icon icon) {
        super(label, icon);
        painel = abdl;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        painel.setVisible(false);
    }
}
