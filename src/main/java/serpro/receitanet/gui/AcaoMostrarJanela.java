/*
 * Action that makes the about dialog held by the given main panel visible; the label and icon go
 * straight to AbstractAction.
 */
package serpro.receitanet.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

final class AcaoMostrarJanela extends AbstractAction {
    private MainPanel janela;

    AcaoMostrarJanela(MainPanel janelaPrincipal, String title, Icon icon) {
        super(title, icon);
        janela = janelaPrincipal;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        janela.aboutDialog.setVisible(true);
    }
}
