/*
 * Runnable that blocks on join until the given transmission thread ends; an interrupt ends the
 * wait without any report.
 */
package serpro.receitanet.gui;

final class AguardaThread implements Runnable {
    private Thread hilo;

    AguardaThread(AcaoEnviar acaoEnviar, Thread enviarThread) {
        hilo = enviarThread;
    }

    @Override
    public final void run() {
        try {
            hilo.join();
        } catch (InterruptedException e) {
        }
    }
}
