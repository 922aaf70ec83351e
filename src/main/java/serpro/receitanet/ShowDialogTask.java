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
        // Only a dialog whose isEmExecucao is false is shown. It is then flagged with
        // setEmExecucao(false).
        if (!this.dialog.isEmExecucao()) {
            this.dialog.setVisible(true);
            ProgressoTransmissao.setEmExecucao(this.dialog, false);
        }
    }

}
