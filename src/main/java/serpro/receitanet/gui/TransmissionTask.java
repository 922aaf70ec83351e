/*
 * Runs one transmission of the main window's receipt through the sender's controller. The call
 * gets whether signing is selected and a buffer that it fills with the text to show. The returned
 * code then decides between an information and an error dialog.
 */
package serpro.receitanet.gui;

import serpro.receitanet.ErroInterno;
import serpro.receitanet.Receitanet;

final class TransmissionTask implements Runnable {
    private AcaoEnviar sender;

    TransmissionTask(AcaoEnviar a) {
        this.sender = a;
    }

    public final void run() {
        boolean sign = this.sender.janelaPai.isSignatureSelected();
        StringBuffer receiptNumberBuffer = new StringBuffer();
        // Stays -1 if enviarUnico throws an Error; after that window reset, the switch reaches its
        // default branch and throws ErroInterno.
        int transmissionCode = -1;

        try {
            transmissionCode = sender.controle.enviarUnico(
                    this.sender.janelaPai.getFrame(),
                    this.sender.janelaPai.getReceipt(),
                    sign,
                    receiptNumberBuffer
            );
        } catch (Error error) {
            this.sender.janelaPai.resetWithMessage("ERRO!\nDevido a um erro interno o Receitanet parou a transmissão do arquivo.\nTransmita-o novamente.\nDescrição do erro: " + error.toString());
        }

        // ENVIO_OK and ENVIO_OK_COM_MULTA show the buffer as information, ENVIO_ERRO as an error;
        // both then reset the window.
        switch (transmissionCode) {
            case Receitanet.ENVIO_OK:
            case Receitanet.ENVIO_OK_COM_MULTA:
                Mensagens.exibirInformacao(receiptNumberBuffer.toString());
                this.sender.janelaPai.reset();
                break;
            case Receitanet.ENVIO_ERRO:
                Mensagens.exibirErro(receiptNumberBuffer.toString());
                this.sender.janelaPai.reset();
                break;
            default:
                // Any code other than the three handled results is reported as an internal error.
                throw new ErroInterno("Código inválido de resultado de transmissão.");
        }
    }
}
