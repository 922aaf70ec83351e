/*
 * Pressing the cancel button calls ProgressoTransmissao.cancelar on the given dialog with true,
 * the same cancellation the window-close listener triggers.
 */
package serpro.receitanet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Cancela a transmissão quando o botão é acionado.
 * 
 */
final class CancelActionListener implements ActionListener {

    private ProgressoTransmissao dialog;

    CancelActionListener(ProgressoTransmissao dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        ProgressoTransmissao.cancelar(this.dialog, true);
    }
}
