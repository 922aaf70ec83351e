package serpro.receitanet;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Janela utilizada para exibir o progresso de uma transmissão do Receitanet.
 */
public class ProgressoTransmissao extends JDialog implements ProgressView {

    /**
     * Rótulo que descreve a ação em andamento.
     */
    private JLabel rotulo = new JLabel("Transmitindo...");

    /**
     * Barra de progressão.
     */
    private JProgressBar barraProgresso;

    /**
     * Botão para cancelar a operação de transmissão.
     */
    private JButton botaoCancelar;

    /**
     * Verdadeiro se a operação foi cancelada, falso caso contrário.
     */
    boolean cancelado;

    /**
     * Verdadeiro se o diálogo já foi encerrado (escondido), falso caso contrário.
     */
    private boolean encerrado;

    /**
     * Constrói o diálogo no monitor, especificando o item-pai.
     *
     * @param dialog Diálogo-pai da janela de progresso.
     * @param tituloParam Nome do progresso de transmissão.
     */
    public ProgressoTransmissao(final Dialog dialog, final String tituloParam) {
        // Modal dialog; a null title falls back to a fixed default.
        super(dialog, (tituloParam == null) ? "Progresso da Transmissao" : tituloParam, true);

        montarLayout();
        configurarEventos();
    }

    /**
     * Constrói o diálogo no monitor, especificando o item-pai.
     *
     * @param frame Item-pai do monitor de progresso da transmissão.
     * @param tituloParam Nome do progresso da transmissão.
     */
    public ProgressoTransmissao(final Frame frame, final String tituloParam) {
        super(frame, (tituloParam == null) ? "Progresso da Transmissao" : tituloParam, true);

        montarLayout();
        configurarEventos();
    }

    /**
     * Informa se a operação foi cancelada.
     *
     * @return Verdadeiro se a operação foi cancelada, falso caso contrário.
     * @see ProgressView#isCancelled()
     */
    @Override
    public final boolean isCancelled() {
        // Not synchronized; the field is package-visible so listeners can set it.
        return this.cancelado;
    }

    /**
     * @param value Valor a ser atribuído ao seu atributo <i>message</i>.
     * @see ProgressView#setMessage(String)
     */
    @Override
    public final void setMessage(final String value) {
        this.rotulo.setText(value);
    }

    /**
     * Retorna o botão de cancelamento, criando-o se necessário.
     */
    protected final JButton getBotaoCancelar() {
        if (this.botaoCancelar == null) {
            this.botaoCancelar = new JButton("Cancelar");
        }

        return this.botaoCancelar;
    }

    /**
     * Retorna a barra de progresso, criando-a se necessário.
     */
    protected final JProgressBar getBarraProgresso() {
        if (this.barraProgresso == null) {
            this.barraProgresso = new JProgressBar();
            this.barraProgresso.setStringPainted(true);
            final Dimension tamanho = this.barraProgresso.getPreferredSize();
            // Only the width is fixed, at 300 pixels; the height keeps the look-and-feel preferred
            // value.
            tamanho.width = 300;
            this.barraProgresso.setPreferredSize(tamanho);
        }

        return this.barraProgresso;
    }

    /**
     * Monta a janela.
     */
    protected void montarLayout() {
        final Container container = getContentPane();
        container.setLayout(new GridBagLayout());

        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets.top = 5;
        constraints.insets.bottom = 5;
        constraints.insets.left = 5;
        constraints.insets.right = 5;

        // The label sits at cell (0,0), the bar takes the rest of row 0 and absorbs extra width.
        container.add(this.rotulo, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 1;
        constraints.weightx = 1;
        container.add(getBarraProgresso(), constraints);

        constraints.fill = GridBagConstraints.NONE;
        // The cancel button spans both columns of row 1, centred, without stretching.
        constraints.gridwidth = 2;
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.weightx = 0;
        container.add(getBotaoCancelar(), constraints);
    }

    /**
     * Configura os eventos dos elementos da janela.
     */
    private void configurarEventos() {
        this.addWindowListener(new WindowCloseListener(this));
        getBotaoCancelar().addActionListener(new CancelActionListener(this));

        // Packing must come after montarLayout so the size reflects the added components.
        this.pack();
        this.setLocationRelativeTo(getParent());
    }

    /**
     * Informa se o diálogo já foi encerrado.
     *
     * @return Verdadeiro se o diálogo já foi encerrado, falso caso contrário.
     */
    final synchronized boolean isEncerrado() {
        return this.encerrado;
    }

    /**
     * Define se o diálogo já foi encerrado.
     *
     * @param value Valor a ser atribuído ao estado do diálogo.
     */
    private synchronized void setEncerrado(final boolean value) {
        this.encerrado = value;
    }

    static void setEncerrado(final ProgressoTransmissao dialog, final boolean value) {
        dialog.setEncerrado(value);
    }

    static void cancelar(final ProgressoTransmissao dialog, final boolean value) {
        dialog.cancelado = value;
    }

    /**
     * Sem efeito nesta janela.
     *
     * @see ProgressView#start()
     */
    @Override
    public void start() {
    }

    /**
     * Sem efeito nesta janela.
     *
     * @param min Progresso mínimo do diálogo.
     * @param max Progresso máximo do diálogo.
     * @see ProgressView#setRange(int,int)
     */
    @Override
    public void setRange(final int min, final int max) {
    }

    /**
     * Sem efeito nesta janela.
     */
    @Override
    public void finish() {
    }

    /**
     * Exibe o progresso.
     *
     * @see ProgressView#showProgress()
     */
    @Override
    public final void showProgress() {
        // Visibility changes are handed to the Swing event thread, so callers may use this from
        // worker threads.
        SwingUtilities.invokeLater(new ShowDialogTask(this));
    }

    /**
     * Oculta a janela de progresso.
     *
     * @see ProgressView#hideProgress()
     */
    @Override
    public final void hideProgress() {
        SwingUtilities.invokeLater(new HideDialogTask(this));
    }

    /**
     * Define a progressão da barra.
     *
     * @param model Modelo de progressão.
     * @see ProgressView#setProgressModel(javax.swing.BoundedRangeModel)
     */
    @Override
    public final void setProgressModel(final BoundedRangeModel model) {
        SwingUtilities.invokeLater(new SetModelTask(this, model));
    }

    /**
     * Define o status da janela de progresso.
     *
     * @param status Status a ser exibido.
     * @see ProgressView#setStatus(String)
     */
    @Override
    public final void setStatus(final String status) {
        // The change is handed to the Swing event thread, so worker threads may call this; after
        // it the bar is indeterminate with no text.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getBarraProgresso().setIndeterminate(true);
                getBarraProgresso().setStringPainted(false);
                rotulo.setText(status);
            }
        });
    }

    /**
     * Desabilita e oculta o botão Cancelar.
     */
    @Override
    public final void reset() {
        getBotaoCancelar().setEnabled(false);
        getBotaoCancelar().setVisible(false);
    }
}
