/*
 * Bordered, transparent panel showing four label/value rows in a single-column grid, for the NI,
 * declaration, control and contributor type. Labels come from message resources, and callers set
 * the values one by one. atualizarRotulos reloads every label and blanks every value.
 */
package serpro.receitanet.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import serpro.receitanet.Mensagens;

public final class PainelIdentificacao extends JPanel {
    private JLabel rotuloTipoNi;
    private JLabel rotuloDeclaracao;
    private JLabel rotuloControle;
    private JLabel rotuloTipoContribuinte;
    private JLabel valorNi;
    private JLabel valorDeclaracao;
    private JLabel valorControle;
    private JLabel valorTipoContribuinte;

    public PainelIdentificacao() {
        super(new GridLayout(4, 1));
        rotuloTipoNi = UiHelper.createBoldLabel("texto.identificacao.tipo.ni");
        rotuloDeclaracao = UiHelper.createBoldLabel("texto.identificacao.declaracao");
        rotuloControle = UiHelper.createBoldLabel("texto.identificacao.controle");
        rotuloTipoContribuinte = UiHelper.createBoldLabel("texto.identificacao.tipo.contribuinte");
        valorNi = UiHelper.createStyledLabel();
        valorDeclaracao = UiHelper.createStyledLabel();
        valorControle = UiHelper.createStyledLabel();
        valorTipoContribuinte = UiHelper.createStyledLabel();
        JPanel linhaNi = criarLinha(rotuloTipoNi, valorNi);
        JPanel linhaTipoContribuinte = criarLinha(rotuloTipoContribuinte, valorTipoContribuinte);
        JPanel linhaDeclaracao = criarLinha(rotuloDeclaracao, valorDeclaracao);
        JPanel linhaControle = criarLinha(rotuloControle, valorControle);
        setOpaque(false);
        setBorder(UiHelper.titledBorder("titulo.identificacao"));
        // The order of adding, not the order of creation above, decides the rows from top to
        // bottom in the 4x1 grid.
        add(linhaNi);
        add(linhaDeclaracao);
        add(linhaControle);
        add(linhaTipoContribuinte);
        // Fixed position and size; these only take effect when the parent places children without
        // a layout manager.
        setBounds(173, 162, 485, 117);
    }

    /**
     * The label sits at the left at its preferred width and the value fills the rest of the row;
     * the row is transparent like the panel.
     */
    private static JPanel criarLinha(JLabel rotulo, JLabel valor) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.add(rotulo, "West");
        panel.add(valor, "Center");
        return panel;
    }

    /**
     * Re-reads all four label texts from the resources and clears the values, so labels changed by
     * definirRotuloNi or definirRotuloContribuinte revert to their resource text.
     */
    public final void atualizarRotulos() {
        rotuloTipoNi.setText(Mensagens.getString("texto.identificacao.tipo.ni"));
        rotuloDeclaracao.setText(Mensagens.getString("texto.identificacao.declaracao"));
        rotuloControle.setText(Mensagens.getString("texto.identificacao.controle"));
        rotuloTipoContribuinte.setText(Mensagens.getString("texto.identificacao.tipo.contribuinte"));
        valorNi.setText("");
        valorDeclaracao.setText("");
        valorControle.setText("");
        valorTipoContribuinte.setText("");
    }

    /**
     * Replaces the NI label with the given text plus ": ", so "Tax ID" shows as "Tax ID: ".
     */
    public final void definirRotuloNi(String label) {
        rotuloTipoNi.setText(label + ": ");
    }

    public final void setValorNi(String valor) {
        valorNi.setText(valor);
    }

    public final void setValorDeclaracao(String valor) {
        valorDeclaracao.setText(valor);
    }

    public final void setValorControle(String valor) {
        valorControle.setText(valor);
    }

    public final void setValorTipoContribuinte(String valor) {
        valorTipoContribuinte.setText(valor);
    }

    /**
     * Adds the same ": " suffix for the contributor-type label; atualizarRotulos undoes it.
     */
    public final void definirRotuloContribuinte(String label) {
        rotuloTipoContribuinte.setText(label + ": ");
    }
}
