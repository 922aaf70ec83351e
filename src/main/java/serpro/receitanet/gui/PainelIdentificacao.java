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
        PainelIdentificacao painelIdentificacao = this;
        rotuloTipoNi = UiHelper.createBoldLabel("texto.identificacao.tipo.ni");
        painelIdentificacao.rotuloDeclaracao = UiHelper.createBoldLabel("texto.identificacao.declaracao");
        painelIdentificacao.rotuloControle = UiHelper.createBoldLabel("texto.identificacao.controle");
        painelIdentificacao.rotuloTipoContribuinte = UiHelper.createBoldLabel("texto.identificacao.tipo.contribuinte");
        painelIdentificacao.valorNi = UiHelper.createStyledLabel();
        painelIdentificacao.valorDeclaracao = UiHelper.createStyledLabel();
        painelIdentificacao.valorControle = UiHelper.createStyledLabel();
        painelIdentificacao.valorTipoContribuinte = UiHelper.createStyledLabel();
        JPanel linha1 = criarLinha(painelIdentificacao.rotuloTipoNi, painelIdentificacao.valorNi);
        JPanel linha2 = criarLinha(painelIdentificacao.rotuloTipoContribuinte, painelIdentificacao.valorTipoContribuinte);
        JPanel linha3 = criarLinha(painelIdentificacao.rotuloDeclaracao, painelIdentificacao.valorDeclaracao);
        JPanel linha4 = criarLinha(painelIdentificacao.rotuloControle, painelIdentificacao.valorControle);
        painelIdentificacao.setOpaque(false);
        painelIdentificacao.setBorder(UiHelper.titledBorder("titulo.identificacao"));
        painelIdentificacao.add(linha1);
        painelIdentificacao.add(linha3);
        painelIdentificacao.add(linha4);
        painelIdentificacao.add(linha2);
        painelIdentificacao.setBounds(173, 162, 485, 117);
    }

    private static JPanel criarLinha(JLabel rotulo, JLabel valor) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.add(rotulo, "West");
        panel.add(valor, "Center");
        return panel;
    }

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

    public final void definirRotuloContribuinte(String label) {
        rotuloTipoContribuinte.setText(label + ": ");
    }
}
