/*
 * Closes the progress dialog in three steps: it is hidden, flagged as closed, then disposed, so a
 * later ShowDialogTask sees the flag and does not reopen it.
 */
package serpro.receitanet;

/**
 * Esconde e descarta o diálogo de progresso.
 * 
 */
final class HideDialogTask implements Runnable {

    private ProgressoTransmissao dialog;

    HideDialogTask(ProgressoTransmissao dialog) {
        super();
        this.dialog = dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run() {
        this.dialog.setVisible(false);
        ProgressoTransmissao.setEncerrado(this.dialog, true);
        this.dialog.dispose();
    }

}
