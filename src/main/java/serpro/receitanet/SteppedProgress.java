package serpro.receitanet;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import serpro.receitanet.gui.UiHelper;

/**
 * Simple dialog for showing the progress.
 * 
 */
public final class SteppedProgress extends ProgressoTransmissao {

    /**
     * Set by montarLayout; finish, start and setRange dereference these
     * labels and this bar, so they need the layout built first.
     */
    private JLabel statusLabel;

    private JProgressBar progressBar;

    private JLabel detailLabel;

    /**
     * Empty until setFileIndex runs, so start would then show only a blank where the index
     * belongs.
     */
    private String filePosition = "";

    private SteppedProgress(Frame pai, String titulo) {
        super(pai, titulo);
    }

    private SteppedProgress(Dialog pai, String titulo) {
        super(pai, titulo);
    }

    /**
     * Returns the no-op listener instead of a dialog when "gui.progresso.exibir" is off, so
     * callers must rely only on ProgressView.
     */
    public static ProgressView create(Window pai) {
        if (!Mensagens.getBoolean("gui.progresso.exibir")) {
            return NoOpProgressListener.getInstance();
        }
        String titulo = "Receitanet - Transmissão de Arquivo";

        // A null parent is cast to Frame, which gives an ownerless dialog. Any Window that is
        // neither Frame nor Dialog is rejected.
        if (pai == null || pai instanceof Frame) {
            return new SteppedProgress((Frame) pai, titulo);
        } else
            if (pai instanceof Dialog) {
                return new SteppedProgress((Dialog) pai, titulo);
            } else {
                throw new ErroInterno("Janela pai deve ser null, Frame ou Dialog");
            }
    }

    /**
     * Coloca o progresso em modo <i>indeterminate</i> enquanto aguarda uma resposta. Como os
     * demais passos, vai à thread do Swing, pois é chamado pela thread da transmissão.
     */
    @Override
    public final void finish() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                statusLabel.setText("Aguardando uma resposta...");
                progressBar.setIndeterminate(true);
            }
        });
    }

    /**
     * Chamado quando a conexão é feita para tornar o progress determinate.
     */
    @Override
    public final void start() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                statusLabel.setText("Conectado à Receita Federal.");
                // Maximum 1 with value 1 shows a full determinate bar. It marks the connection as
                // done rather than counting bytes.
                progressBar.setIndeterminate(false);
                progressBar.setMaximum(1);
                progressBar.setValue(1);
                detailLabel.setText("Transferindo o arquivo " + filePosition + " ...");
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void montarLayout() {
        // mostra a imagem da Receita na parte de cima.

        getContentPane().setLayout(new BorderLayout());

        {
            JPanel panel = new JPanel();

            panel.setLayout(new FlowLayout(FlowLayout.LEFT));

            JLabel logoLabel = new JLabel();

            logoLabel.setIcon(UiHelper.loadIcon("imagem.logo.receita"));
            panel.add(logoLabel);
            getContentPane().add(panel, BorderLayout.NORTH);
        }

        {
            // The glue above and below centres the transmission image vertically in the west
            // column.
            Box box = Box.createVerticalBox();

            box.add(Box.createVerticalGlue());

            JLabel transmitindo = new JLabel();

            transmitindo.setIcon(UiHelper.loadIcon("imagem.transmissao"));
            box.add(transmitindo);
            box.add(Box.createVerticalGlue());
            box.setBorder(new EmptyBorder(5, 15, 5, 15));
            getContentPane().add(box, BorderLayout.WEST);
        }

        {
            Box box = Box.createVerticalBox();

            box.add(Box.createVerticalGlue());

            statusLabel = new JLabel("Conectando...");
            box.add(statusLabel);
            box.add(Box.createVerticalStrut(5));
            progressBar = new JProgressBar();
            progressBar.setIndeterminate(true);
            box.add(progressBar);
            box.add(Box.createVerticalStrut(5));
            detailLabel = new JLabel("Progresso da transmissão");
            box.add(detailLabel);

            box.add(Box.createVerticalStrut(5));
            // The inherited progress bar goes under this step bar, so the dialog shows two bars.
            box.add(getBarraProgresso());
            box.add(Box.createVerticalGlue());
            // final layout
            box.setBorder(new EmptyBorder(10, 10, 10, 10));
            getContentPane().add(box, BorderLayout.CENTER);
        }

        {
            JPanel panel = new JPanel();

            panel.setBorder(new EmptyBorder(5, 5, 5, 5));
            panel.setLayout(new FlowLayout(FlowLayout.CENTER));
            panel.add(getBotaoCancelar());
            getContentPane().add(panel, BorderLayout.SOUTH);

        }
    }

    /**
     * Chamado na transmissão do N-ésimo arquivo.
     * 
     */
    public final void setFileIndex(int index, int total) {
        // Builds the position text shown by start, e.g. (2, 5) gives "2/5".
        this.filePosition = index + "/" + total;
    }

    /**
     * Chamado quando o recibo está sendo recebido.
     * 
     */
    @Override
    public final void setRange(final int current, final int total) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                detailLabel.setText("Recebendo o recibo " + current + '/' + total + " ...");
            }
        });
    }
}
