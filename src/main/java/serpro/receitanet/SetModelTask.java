/*
 * Runnable that replaces the model of the dialog's progress bar, taken from getBarraProgresso, so
 * the bar then shows the given model's range and value.
 */
package serpro.receitanet;

import javax.swing.BoundedRangeModel;

/**
 * Troca o modelo da barra de progresso do diálogo.
 * 
 */
final class SetModelTask implements Runnable {

    private ProgressoTransmissao dialog;

    private BoundedRangeModel model;

    SetModelTask(ProgressoTransmissao dialog, BoundedRangeModel model) {
        super();
        this.dialog = dialog;
        this.model = model;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run() {
        this.dialog.getBarraProgresso().setModel(this.model);
    }

}
