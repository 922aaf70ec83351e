package serpro.receitanet.gui;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;

import serpro.receitanet.ControleReceitanet;
import serpro.receitanet.ErroReceitanet;
import serpro.receitanet.Mensagens;
import serpro.receitanet.Receipt;

public final class LoadAction extends AbstractAction {
    private ControleReceitanet controller;
    private File lastDirectory;
    private MainPanel window;
    private MascaraIdentificacao formatter;
    private ReceiptFileChooser fileChooser;

    public LoadAction(MainPanel window) {
        super("Carregar", UiHelper.loadIcon("imagem.botao.carregar"));
        this.window = window;
        controller = new ControleReceitanet();
        formatter = new MascaraIdentificacao();
        fileChooser = new ReceiptFileChooser();
    }

    public final void actionPerformed(ActionEvent e) {
        try {
            File selectedFile;
            // Null means the dialog was cancelled, so the current window state is left as it is.
            if ((selectedFile = this.chooseFile()) == null) {
                return;
            }

            Receipt receipt = this.controller.abrirArquivo(selectedFile, this.window.getFrame());
            this.window.setReceipt(receipt);
            this.window.setPathText(selectedFile.getPath());
            // Signing is offered only when the receipt permits it and is not already signed.
            this.window.setSignatureEnabled(receipt.isCertifiable() && !receipt.hasSignatures());
            PainelIdentificacao filePanel = this.window.getFilePanel();
            filePanel.definirRotuloNi(receipt.getNiType().getNome());
            filePanel.setValorNi(receipt.getNiType().aplicarMascara(receipt.getNiType().completarComZeros(receipt.getNi())));
            Receipt rcpt = receipt;
            String periodoApuracao = receipt.getExercise();
            String zipFileName = rcpt.getFileExercise();
            String razaoSocial = rcpt.getSistemaDNF();
            int exercicio = rcpt.getPeriodCompetence() == null ? 0 : rcpt.getPeriodCompetence().intValue();
            int expectedHash = rcpt.getCompetenceYear() == null ? 0 : rcpt.getCompetenceYear().intValue();
            // blank values and "0" count as absent
            boolean hasPeriodoApuracao = periodoApuracao != null && (
                    !periodoApuracao.trim().equals("0") && periodoApuracao.trim().length() != 0);
            boolean hasZipFileName = zipFileName != null && (
                    !zipFileName.trim().equals("0") && zipFileName.trim().length() != 0);
            String recNumDocApuracaoResumido = rcpt.getSystem();
            // Caps the identifier at 15 characters; shorter values pass through whole, e.g. 9
            // chars stay 9.
            String identificacao2 = recNumDocApuracaoResumido.substring(0,
                    Math.min(15, recNumDocApuracaoResumido.length()));
            String declaracao;
            // The first matching branch picks the mask: a non-empty razao social wins over
            // everything else.
            if (razaoSocial != null && razaoSocial.length() > 0) {
                declaracao = Mensagens.formatar(
                        "mascara.identificacao.programa.exercicio.nenhum",
                        new Object[]{identificacao2});
            } else if (exercicio > 0 && expectedHash > 0) {
                declaracao = Mensagens.formatar(
                        "mascara.identificacao.programa.exercicio.competencia",
                        new Object[]{identificacao2, Integer.toString(exercicio),
                                Integer.toString(expectedHash)});
            } else if (expectedHash > 0) {
                declaracao = Mensagens.formatar(
                        "mascara.identificacao.programa.exercicio.competencia_ano",
                        new Object[]{identificacao2, Integer.toString(expectedHash)});
            } else if (!hasPeriodoApuracao || !hasZipFileName) {
                if (!hasPeriodoApuracao && hasZipFileName) {
                    declaracao = Mensagens.formatar(
                            "mascara.identificacao.programa.exercicio.arquivo",
                            new Object[]{identificacao2, zipFileName});
                } else if (hasPeriodoApuracao && !hasZipFileName) {
                    declaracao = Mensagens.formatar(
                            "mascara.identificacao.programa.exercicio.pa",
                            new Object[]{identificacao2, periodoApuracao});
                } else {
                    declaracao = Mensagens.formatar(
                            "mascara.identificacao.programa.exercicio.nenhum",
                            new Object[]{identificacao2});
                }
            } else {
                declaracao = Mensagens.formatar(
                        "mascara.identificacao.programa.exercicio.pa_arquivo",
                        new Object[]{identificacao2, periodoApuracao, zipFileName});
            }

            filePanel.setValorDeclaracao(declaracao);
            filePanel.setValorControle(this.formatter.formatar(Long.toString(receipt.getControlNumber())));

            try {
                filePanel.setValorTipoContribuinte(receipt.getName());
            } catch (UnsupportedOperationException errp) {
                filePanel.setValorTipoContribuinte("");
            }

            filePanel.definirRotuloContribuinte(receipt.getLabel());
        } catch (ErroReceitanet error) {
            // Any load failure clears the window and shows the error text.
            this.window.resetWithMessage(error.getMessage());
        }

    }

    private File chooseFile() {
        // The saved directory is read only on the first call; later calls reuse the last folder
        // browsed.
        if (this.lastDirectory == null) {
            Preferences prefs = Preferences.userRoot();

            try {
                if (prefs.nodeExists("br/gov/serpro/receitanet")) {
                    String path = prefs.node("br/gov/serpro/receitanet")
                            .get("diretorio", (String) null);
                    if (path != null) {
                        this.lastDirectory = new File(path);
                        // A stored path that no longer exists or is not a directory is dropped, so
                        // the chooser uses its default.
                        if (!this.lastDirectory.exists()
                                || !this.lastDirectory.isDirectory()) {
                            this.lastDirectory = null;
                        }
                    }
                }
            } catch (BackingStoreException ignored) {
            }
        }

        this.fileChooser.setCurrentDirectory(this.lastDirectory);
        int result = this.fileChooser.showOpenDialog(this.window);
        // Keeps the browsed folder even on cancel, so the next dialog reopens there.
        this.lastDirectory = this.fileChooser.getCurrentDirectory();
        Preferences prefs = Preferences.userRoot();

        try {
            prefs.node("br/gov/serpro/receitanet").flush();
            prefs.node("br/gov/serpro/receitanet")
                    .put("diretorio", this.lastDirectory.getAbsolutePath());
            prefs.node("br/gov/serpro/receitanet").flush();
        } catch (BackingStoreException ignored) {
        }

        // 0 is JFileChooser.APPROVE_OPTION; any other result returns null.
        return result == 0 ? this.fileChooser.getSelectedFile() : null;
    }
}
