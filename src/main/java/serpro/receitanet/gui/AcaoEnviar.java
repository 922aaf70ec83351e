/*
 * Action labelled "Enviar" that runs each transmission on its own thread through a
 * TransmissionTask built from this action. It also starts a second thread that waits for that
 * transmission thread to end.
 */
package serpro.receitanet.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import serpro.receitanet.ControleReceitanet;

public final class AcaoEnviar extends AbstractAction {
    MainPanel janelaPai;
    ControleReceitanet controle;

    public AcaoEnviar(MainPanel janelaPrincipal) {
        super("Enviar", UiHelper.loadIcon("imagem.botao.enviar"));
        janelaPai = janelaPrincipal;
        controle = new ControleReceitanet();
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        Thread enviarThread = new Thread(new TransmissionTask(this));
        enviarThread.start();
        Thread aguardaThread = new Thread(new AguardaThread(this, enviarThread));
        aguardaThread.start();
    }
}
