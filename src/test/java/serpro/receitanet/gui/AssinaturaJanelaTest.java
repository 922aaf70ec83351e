/*
 * Exercises signing from the main window: ticking the signature box and pressing Enviar must send
 * a signed declaration. A file that already ends in an envelope must load with the envelope's
 * data, with Enviar enabled and the box disabled. The signing setup of AssinaturaTest is started
 * once before the class and stopped once after it. Its responder answers the dialogs that the send
 * opens.
 */
package serpro.receitanet.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static serpro.receitanet.gui.ReceitanetAppTest.abrirJanela;
import static serpro.receitanet.gui.ReceitanetAppTest.botao;
import static serpro.receitanet.gui.ReceitanetAppTest.componentes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import serpro.receitanet.AssinaturaTest;
import serpro.receitanet.DeclaracaoTeste;
import serpro.receitanet.EnvelopeTest;
import serpro.receitanet.Receipt;

/**
 * Assinar e enviar na janela; um arquivo com envelope carregado na janela.
 */
public class AssinaturaJanelaTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    @BeforeClass
    public static void iniciar() throws Exception {
        AssinaturaTest.iniciar();
    }

    @AfterClass
    public static void parar() {
        AssinaturaTest.parar();
    }

    /**
     * Takes the first JCheckBox found in the window, which both tests treat as the signature box.
     */
    private static JCheckBox assinatura(MainFrame janela) {
        return (JCheckBox) componentes(janela, JCheckBox.class, new ArrayList()).get(0);
    }

    @Test
    public void marcarAssinaturaEEnviarSaiComOEnvelopeAssinado() throws Exception {
        final MainFrame janela = abrirJanela();
        final File arquivo = DeclaracaoTeste.criar(pasta.getRoot(), "91111111111");
        assertNull(LoadActionTest.carregar(janela, arquivo));
        final MainPanel painel = (MainPanel) componentes(janela, MainPanel.class, new ArrayList()).get(0);
        // Read before sending, because the panel's receipt becomes null once the send ends, which
        // is the condition responder waits for.
        Receipt recibo = painel.getReceipt();
        // Both clicks run in one task on the event thread, so the box is already ticked when
        // Enviar acts.
        SwingUtilities.invokeAndWait(() -> {
            assinatura(janela).doClick();
            botao(janela, "Enviar").doClick();
        });
        // Answers dialogs with exemplo until the panel has no receipt, and returns how many it
        // answered, two here.
        int dialogos = AssinaturaTest.responder("exemplo", () -> painel.getReceipt() == null);
        assertEquals(2, dialogos);
        assertTrue(AssinaturaTest.recibo(arquivo).contains("Assinado digitalmente: sim"));
        // The receipt taken before the send is checked against enviado.dec in the test folder.
        AssinaturaTest.conferirEnviado(recibo, new File(pasta.getRoot(), "enviado.dec"));
    }

    @Test
    public void envelopeCarregaComOsDadosDoEnvelope() throws Exception {
        MainFrame janela = abrirJanela();
        File arquivo = EnvelopeTest.envelopar(DeclaracaoTeste.criar(pasta.getRoot(), "92222222222"), true);
        assertNull(LoadActionTest.carregar(janela, arquivo));
        List textos = new ArrayList();
        for (Object rotulo : componentes(janela, JLabel.class, new ArrayList())) {
            // String.valueOf turns a null label text into "null" instead of failing on trim.
            textos.add(String.valueOf(((JLabel) rotulo).getText()).trim());
        }
        assertTrue(textos.toString(), textos.contains("922.222.222-22"));
        assertTrue(textos.toString(), textos.contains("NOME DO ENVELOPE"));
        assertTrue(botao(janela, "Enviar").isEnabled());
        // já assinado: a caixa de assinatura fica desabilitada
        assertFalse(assinatura(janela).isEnabled());
    }
}
