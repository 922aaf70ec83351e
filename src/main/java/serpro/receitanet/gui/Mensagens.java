/*
 * Static helpers that show modal error, warning and information dialogs titled "Receitanet" with
 * wrapped text, parented to the window given to setJanela. They also create progress monitors over
 * that same window. Every dialog is skipped when the teste.nao_exibir_mensagens setting is true.
 */
package serpro.receitanet.gui;

import java.awt.Window;

import javax.swing.JOptionPane;

import serpro.receitanet.ProgressMonitor;

public final class Mensagens {
    /**
     * Parent window for all dialogs; until setJanela is called it is null, and JOptionPane then
     * places dialogs on a default frame.
     */
    private static Window janela;

    private Mensagens() {
    }

    public static void exibirErro(String msg) {
        if (!serpro.receitanet.Mensagens.getBoolean("teste.nao_exibir_mensagens")) {
            JOptionPane.showMessageDialog(janela, UiHelper.wrapText(msg), "Receitanet", JOptionPane.ERROR_MESSAGE);
        }
    }

    public static void exibirErroNotificacao(String mensagem) {
        if (!serpro.receitanet.Mensagens.getBoolean("teste.nao_exibir_mensagens")) {
            JOptionPane.showMessageDialog(janela, UiHelper.wrapText(mensagem), "Receitanet", JOptionPane.ERROR_MESSAGE);
        }
    }

    public static void exibirAviso(String msg) {
        if (!serpro.receitanet.Mensagens.getBoolean("teste.nao_exibir_mensagens")) {
            JOptionPane.showMessageDialog(janela, UiHelper.wrapText(msg), "Receitanet", JOptionPane.WARNING_MESSAGE);
        }
    }

    public static void exibirInformacao(String msg) {
        if (!serpro.receitanet.Mensagens.getBoolean("teste.nao_exibir_mensagens")) {
            JOptionPane.showMessageDialog(janela, UiHelper.wrapText(msg), "Receitanet", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    public static ProgressMonitor criarProgresso() {
        return ProgressMonitor.create(janela);
    }

    public static void setJanela(Window w) {
        janela = w;
    }
}
