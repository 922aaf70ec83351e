/*
 * Shows a new main window only when no other instance is already running.
 */
package serpro.receitanet.gui;

final class AbrirJanelaPrincipal implements Runnable {
    @Override
    public final void run() {
        if (!MainFrame.isAnotherInstanceRunning()) {
            new MainFrame().setVisible(true);
        }
    }
}
