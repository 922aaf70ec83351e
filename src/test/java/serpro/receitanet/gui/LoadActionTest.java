/*
 * Loads declarations through the Carregar button, answering the file chooser from the test thread
 * while the action runs on the event thread. Identification texts are then read back from the
 * window. Rejected files must show an error dialog, and after it the window must be empty with
 * Enviar and the signature box disabled. carregar is also used by AssinaturaJanelaTest. Message
 * dialogs are switched on for the whole class so that each rejection shows a dialog whose text can
 * be read.
 */
package serpro.receitanet.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static serpro.receitanet.gui.ReceitanetAppTest.abrirJanela;
import static serpro.receitanet.gui.ReceitanetAppTest.botao;
import static serpro.receitanet.gui.ReceitanetAppTest.componentes;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import serpro.receitanet.Configuracao;
import serpro.receitanet.DeclaracaoTeste;
import serpro.receitanet.Mensagens;
import serpro.receitanet.TipoNumeroInscricao;
import serpro.receitanet.envelope.GeradorEnvelope;

public class LoadActionTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    @BeforeClass
    public static void comDialogos() {
        // Set to false here, unlike TransmissaoTest, so each refusal appears in a JOptionPane that
        // carregar can read and close.
        Configuracao.definir("teste.nao_exibir_mensagens", "false");
    }

    @AfterClass
    public static void restaurar() {
        Configuracao.definir("teste.nao_exibir_mensagens", null);
    }

    /**
     * Returns the first component of the given type in the first showing Dialog that contains one,
     * or null when none does; getWindows order decides between several dialogs.
     */
    private static Object mostrado(Class tipo) {
        for (Window w : Window.getWindows()) {
            List lista = componentes(w, tipo, new ArrayList());
            if (w instanceof Dialog && w.isShowing() && !lista.isEmpty()) {
                return lista.get(0);
            }
        }
        return null;
    }

    /**
     * Clica em Carregar, escolhe o arquivo no seletor aberto por LoadAction e espera a ação acabar;
     * fecha o diálogo de erro, se houver, e devolve a mensagem dele.
     */
    static String carregar(final MainFrame janela, final File arquivo) throws Exception {
        // invokeLater, not invokeAndWait: the click opens a modal chooser, and waiting for it
        // would block the very thread that has to answer it.
        SwingUtilities.invokeLater(() -> botao(janela, "Carregar").doClick());
        ReceiptFileChooser seletor = null;
        // Up to 100 polls, 100 ms apart; if no chooser shows, escolha stays null and the
        // invokeAndWait below fails.
        for (int i = 0; i < 100 && seletor == null; i++) {
            Thread.sleep(100);
            seletor = (ReceiptFileChooser) mostrado(ReceiptFileChooser.class);
        }
        final ReceiptFileChooser escolha = seletor;
        SwingUtilities.invokeAndWait(() -> {
            escolha.setSelectedFile(arquivo);
            escolha.approveSelection();
        });
        // roda quando a ação termina ou quando ela mostra o diálogo de erro
        SwingUtilities.invokeAndWait(() -> { });
        final String[] erro = new String[1];
        // setValue on the option pane closes its dialog as pressing OK would; erro keeps the
        // message text, or null when no dialog showed.
        SwingUtilities.invokeAndWait(() -> {
            JOptionPane dialogo = (JOptionPane) mostrado(JOptionPane.class);
            if (dialogo != null) {
                erro[0] = dialogo.getMessage().toString();
                dialogo.setValue(JOptionPane.OK_OPTION);
            }
        });
        // One more pass, so events raised by closing the dialog are handled before the caller
        // reads the window.
        SwingUtilities.invokeAndWait(() -> { });
        return erro[0];
    }

    /**
     * Index 0 holds the first text field, the path; the rest are the identification panel's labels
     * in component order: 1 the NI kind ("CPF: "), 2 the formatted NI, 4 the system line, 6 the
     * control number, 7 and 8 the name label and value.
     */
    private static List textos(MainFrame janela) {
        List textos = new ArrayList();
        textos.add(((JTextField) componentes(janela, JTextField.class, new ArrayList()).get(0)).getText());
        PainelIdentificacao painel = (PainelIdentificacao) componentes(janela, PainelIdentificacao.class, new ArrayList()).get(0);
        for (Object rotulo : componentes(painel, JLabel.class, new ArrayList())) {
            textos.add(((JLabel) rotulo).getText());
        }
        return textos;
    }

    private static JCheckBox assinatura(MainFrame janela) {
        return (JCheckBox) componentes(janela, JCheckBox.class, new ArrayList()).get(0);
    }

    @Test
    public void carregarPreencheOPainelDeIdentificacao() throws Exception {
        MainFrame janela = abrirJanela();
        File arquivo = DeclaracaoTeste.criar(pasta.getRoot(), "12345678901");
        assertNull(carregar(janela, arquivo));
        List textos = textos(janela);
        assertEquals(arquivo.getPath(), textos.get(0));
        assertEquals("CPF: ", textos.get(1));
        assertEquals("123.456.789-01", textos.get(2));
        assertEquals("IRPF2024 - Exercício 2024 - Ano-calendário 2023", textos.get(4));
        assertEquals("37.53.60.88.78", textos.get(6));
        assertEquals("Nome: ", textos.get(7));
        assertEquals(DeclaracaoTeste.NOME, ((String) textos.get(8)).trim());
        assertTrue(botao(janela, "Enviar").isEnabled());
        assertTrue(assinatura(janela).isEnabled());
        // o filtro do seletor
        assertTrue(FiltroDeclaracao.instancia.accept(arquivo));
        // The chooser's filter rejects a .DBK file.
        assertFalse(FiltroDeclaracao.instancia.accept(new File(pasta.getRoot(), "12345678-TESTE.DBK")));

        // CNPJ não certificável, com competência (período 03, ano 2024)
        String cabecalho = DeclaracaoTeste.cabecalho("01234567000190", "EMPRESA", false);
        // Characters 116 to 121 are replaced by six new ones, so the header keeps its length.
        cabecalho = cabecalho.substring(0, 116) + "032024" + cabecalho.substring(122);
        File outro = DeclaracaoTeste.gravar(new File(pasta.getRoot(), DeclaracaoTeste.nomeArquivo("01234567000190")),
                cabecalho, DeclaracaoTeste.CONTROLE, DeclaracaoTeste.DADOS);
        assertNull(carregar(janela, outro));
        textos = textos(janela);
        assertEquals("CNPJ: ", textos.get(1));
        assertEquals("01.234.567/0001-90", textos.get(2));
        assertEquals("IRPF2024 - Competência 3/2024", textos.get(4));
        assertTrue(botao(janela, "Enviar").isEnabled());
        // For this header, built with false, the signature box stays disabled even though Enviar
        // is enabled.
        assertFalse(assinatura(janela).isEnabled());

        // com um envelope no fim, os dados vêm do envelope (EnvelopeDocument)
        GeradorEnvelope gerador = new GeradorEnvelope();
        gerador.setSistema("ITR2024");
        gerador.setExercicioPGD("2024");
        gerador.setNI("12345678", TipoNumeroInscricao.nirf.getCodigo());
        gerador.setNome("IMOVEL");
        gerador.setControleRFB(123);
        gerador.setHashArquivo(new byte[16]);
        // The signed size is the file's length before the envelope is appended.
        gerador.setTamanhoAssinado(Long.valueOf(arquivo.length()));
        Files.write(arquivo.toPath(), gerador.gerarEnvelope(), StandardOpenOption.APPEND);
        assertNull(carregar(janela, arquivo));
        textos = textos(janela);
        assertEquals("NIRF: ", textos.get(1));
        // NIRF 12345678 is formatted as 1.234.567-8.
        assertEquals("1.234.567-8", textos.get(2));
        assertEquals("ITR2024 - Exercício 2024", textos.get(4));
        // Control 123 is printed as ten digits in pairs: 0000000123 becomes 00.00.00.01.23.
        assertEquals("00.00.00.01.23", textos.get(6));
        assertEquals("IMOVEL", textos.get(8));
    }

    @Test
    public void recusasMostramOErroELimpamAJanela() throws Exception {
        MainFrame janela = abrirJanela();
        File raiz = pasta.getRoot();
        File boa = DeclaracaoTeste.criar(raiz, "12345678901");
        String boaTexto = new String(Files.readAllBytes(boa.toPath()), "ISO-8859-1");
        // The header is the first 125 characters; the cases below splice it at fixed offsets and
        // keep its length.
        String cabecalho = boaTexto.substring(0, 125);
        String resto = boaTexto.substring(125);
        // A directory named like a declaration, for the arquivo_diretorio case.
        new File(raiz, "pasta.DEC").mkdir();
        // Splices: offset 39 becomes one space, offsets 25 to 38 become 14 spaces, and offsets 122
        // to 124 become DEV; 87654321-TESTE.DEC holds content whose NI begins 12345678.
        String[][] casos = {
            // arquivo, conteúdo (null: nenhum), mensagem esperada
            { "12345678-NADA.DEC", null, "arquivo_inexistente" },
            { "pasta.DEC", null, "arquivo_diretorio" },
            { "12345678-VAZIO.DEC", "", "arquivo_corrompido" },
            { "12345678-TESTE.DBK", boaTexto, "copia_seguranca" },
            { "87654321-TESTE.DEC", boaTexto, "nome_invalido" },
            { "12345678-CURTO.DEC", "#01IRPF2024\r\n", "arquivo_corrompido" },
            // tipo do NI em branco
            { "12345678-TIPO.DEC", cabecalho.substring(0, 39) + " " + cabecalho.substring(40) + resto,
                "declaracao_nao_permitida" },
            { "12345678-SEMNI.DEC", cabecalho.substring(0, 25) + "              " + cabecalho.substring(39) + resto,
                "nome_invalido" },
            { "12345678-DESENV.DEC", cabecalho.substring(0, 122) + "DEV" + resto, "versao_desenv" },
        };
        for (int i = 0; i < casos.length; i++) {
            File arquivo = new File(raiz, casos[i][0]);
            // With null content nothing is written, so 12345678-NADA.DEC stays missing and
            // pasta.DEC stays a directory.
            if (casos[i][1] != null) {
                Files.write(arquivo.toPath(), casos[i][1].getBytes("ISO-8859-1"));
            }
            // Loading the good file first fills the window and enables Enviar, so each refusal has
            // something to clear.
            assertNull(carregar(janela, boa));
            assertTrue(botao(janela, "Enviar").isEnabled());
            String erro = carregar(janela, arquivo);
            String esperado = Mensagens.getString("msg.erro.arquivo_invalido." + casos[i][2]);
            // Newlines become spaces on both sides, so text wrapped differently in the dialog
            // still matches.
            assertTrue(casos[i][0] + ": " + erro, erro != null
                    && erro.replace("\n", " ").contains(esperado.replace("\n", " ")));
            List textos = textos(janela);
            assertEquals("", textos.get(0));
            assertEquals("NI: ", textos.get(1));
            assertEquals("", textos.get(2));
            assertFalse(botao(janela, "Enviar").isEnabled());
            assertFalse(assinatura(janela).isEnabled());
        }
    }
}
