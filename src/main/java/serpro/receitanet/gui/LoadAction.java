/*
 * Action labelled "Carregar" that lets the user pick a receipt file, opens it through
 * ControleReceitanet, and fills the main panel and its identification panel with the receipt's
 * data. chooseFile restores the last directory from user preferences, shows the chooser and saves
 * the directory again; a null result from it ends the action. The receipt then supplies the path,
 * signature availability, NI label and value, a declaration text chosen from its period fields,
 * the control number and the contributor fields. An ErroReceitanet anywhere in this sequence
 * resets the window with the error's message.
 */
package serpro.receitanet.gui;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

import serpro.receitanet.ControleReceitanet;
import serpro.receitanet.ErroReceitanet;
import serpro.receitanet.Mensagens;
import serpro.receitanet.Receipt;

public final class LoadAction extends AbstractAction {
    private ControleReceitanet controller;
    /**
     * Null until read from preferences; after the first dialog it holds the chooser's last
     * directory, so preferences are then no longer read.
     */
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
            if ((selectedFile = this.chooseFile()) == null) {
                return;
            }

            Receipt receipt = this.controller.abrirArquivo(selectedFile, this.window.getFrame());
            this.window.setReceipt(receipt);
            this.window.setPathText(selectedFile.getPath());
            // Signing is offered only for a certifiable receipt that carries no signatures yet.
            this.window.setSignatureEnabled(receipt.isCertifiable() && !receipt.hasSignatures());
            PainelIdentificacao filePanel = this.window.getFilePanel();
            filePanel.definirRotuloNi(receipt.getNiType().getNome());
            // The NI is first padded with zeros and then masked, both by its own type.
            filePanel.setValorNi(receipt.getNiType().aplicarMascara(receipt.getNiType().completarComZeros(receipt.getNi())));
            String periodoApuracao = receipt.getExercise();
            String exercicioArquivo = receipt.getFileExercise();
            String sistemaDNF = receipt.getSistemaDNF();
            // A null competence period or year becomes 0, which the branches below treat as
            // absent.
            int periodoCompetencia = receipt.getPeriodCompetence() == null ? 0 : receipt.getPeriodCompetence().intValue();
            int anoCompetencia = receipt.getCompetenceYear() == null ? 0 : receipt.getCompetenceYear().intValue();
            // blank values and "0" count as absent
            boolean hasPeriodoApuracao = periodoApuracao != null && (
                    !periodoApuracao.trim().equals("0") && periodoApuracao.trim().length() != 0);
            boolean hasExercicioArquivo = exercicioArquivo != null && (
                    !exercicioArquivo.trim().equals("0") && exercicioArquivo.trim().length() != 0);
            String sistema = receipt.getSystem();
            // Only the first 15 characters of the system name go into the declaration; a shorter
            // name is kept whole, so a 20-character name is cut to 15.
            String identificacao = sistema.substring(0,
                    Math.min(15, sistema.length()));
            String declaracao;
            // The first matching branch picks the mask: a non-empty DNF system wins over
            // everything else.
            if (sistemaDNF != null && sistemaDNF.length() > 0) {
                declaracao = Mensagens.formatar(
                        "mascara.identificacao.programa.exercicio.nenhum",
                        new Object[]{identificacao});
            } else if (periodoCompetencia > 0 && anoCompetencia > 0) {
                // Both competence values are positive, so period and year are shown together.
                declaracao = Mensagens.formatar(
                        "mascara.identificacao.programa.exercicio.competencia",
                        new Object[]{identificacao, Integer.toString(periodoCompetencia),
                                Integer.toString(anoCompetencia)});
            } else if (anoCompetencia > 0) {
                // Only the year is known; a positive period without a year does not reach this
                // branch and falls through to the apuração and file exercise checks.
                declaracao = Mensagens.formatar(
                        "mascara.identificacao.programa.exercicio.competencia_ano",
                        new Object[]{identificacao, Integer.toString(anoCompetencia)});
            } else if (!hasPeriodoApuracao || !hasExercicioArquivo) {
                // At least one of the two period texts is absent here: exactly one present picks
                // its own mask, and neither present picks the "nenhum" mask.
                if (!hasPeriodoApuracao && hasExercicioArquivo) {
                    declaracao = Mensagens.formatar(
                            "mascara.identificacao.programa.exercicio.arquivo",
                            new Object[]{identificacao, exercicioArquivo});
                } else if (hasPeriodoApuracao && !hasExercicioArquivo) {
                    declaracao = Mensagens.formatar(
                            "mascara.identificacao.programa.exercicio.pa",
                            new Object[]{identificacao, periodoApuracao});
                } else {
                    declaracao = Mensagens.formatar(
                            "mascara.identificacao.programa.exercicio.nenhum",
                            new Object[]{identificacao});
                }
            } else {
                // Both the apuração period and the file exercise are present, that is, neither is
                // null, blank or "0".
                declaracao = Mensagens.formatar(
                        "mascara.identificacao.programa.exercicio.pa_arquivo",
                        new Object[]{identificacao, periodoApuracao, exercicioArquivo});
            }

            filePanel.setValorDeclaracao(declaracao);
            // The control number is passed to MascaraIdentificacao as its plain decimal string.
            filePanel.setValorControle(this.formatter.formatar(Long.toString(receipt.getControlNumber())));

            try {
                // A receipt that does not support getName leaves the contributor field empty
                // instead of aborting the load.
                filePanel.setValorTipoContribuinte(receipt.getName());
            } catch (UnsupportedOperationException ignored) {
                filePanel.setValorTipoContribuinte("");
            }

            filePanel.definirRotuloContribuinte(receipt.getLabel());
        } catch (ErroReceitanet error) {
            this.window.resetWithMessage(error.getMessage());
        }

    }

    private File chooseFile() {
        // Stored preferences are consulted only while no directory is known; a stored path that is
        // missing or not a directory is dropped, and the chooser opens at its default location.
        if (this.lastDirectory == null) {
            Preferences prefs = Preferences.userRoot();

            try {
                if (prefs.nodeExists("br/gov/serpro/receitanet")) {
                    String path = prefs.node("br/gov/serpro/receitanet")
                            .get("diretorio", null);
                    if (path != null) {
                        this.lastDirectory = new File(path);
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
        // The directory is remembered even when the dialog is cancelled, and is written back under
        // "diretorio".
        this.lastDirectory = this.fileChooser.getCurrentDirectory();
        Preferences prefs = Preferences.userRoot();

        try {
            // The node is flushed both before and after the put; a BackingStoreException only
            // skips saving, and the selection is still returned.
            prefs.node("br/gov/serpro/receitanet").flush();
            prefs.node("br/gov/serpro/receitanet")
                    .put("diretorio", this.lastDirectory.getAbsolutePath());
            prefs.node("br/gov/serpro/receitanet").flush();
        } catch (BackingStoreException ignored) {
        }

        // Null tells actionPerformed that the dialog was cancelled or closed.
        return result == JFileChooser.APPROVE_OPTION ? this.fileChooser.getSelectedFile() : null;
    }
}
