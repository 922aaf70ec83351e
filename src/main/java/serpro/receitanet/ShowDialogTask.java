package serpro.receitanet;

/**
 * Tarefa para mostrar o progresso da transmissão.
 * 
 * 
 */
final class ShowDialogTask implements Runnable {

    private ProgressoTransmissao dialog;

    ShowDialogTask(ProgressoTransmissao dialog) {
        super();
        this.dialog = dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run() {
        // Only a dialog that is not yet closed is shown. It is then flagged with
        // setEncerrado(false).
        if (!this.dialog.isEncerrado()) {
            this.dialog.setVisible(true);
            ProgressoTransmissao.setEncerrado(this.dialog, false);
        }
    }

}
