/*
 * Closing the progress window cancels the transmission through ProgressoTransmissao.cancelar with
 * true, the same call the cancel button's listener makes.
 */
package serpro.receitanet;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Cancela a transmissão quando a janela é fechada.
 * 
 */
final class WindowCloseListener extends WindowAdapter {

    private ProgressoTransmissao dialog;

    WindowCloseListener(ProgressoTransmissao dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void windowClosing(WindowEvent e) {
        ProgressoTransmissao.cancelar(this.dialog, true);
    }
}
