package serpro.receitanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import jsignnet.aplicacao.Hash;
import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.gui.DialogoCertificados;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import serpro.receitanet.util.Conversoes;
import servidor.ServidorSimulado;

/**
 * Assinatura no envio: diálogo de certificados e de senha, o último certificado, as recusas.
 */
public class AssinaturaTest {

    /** O certificado de exemplo (senha "exemplo", apelido "exemplo"). */
    public static final File EXEMPLO = new File("stubs/certificado-exemplo.p12");

    private static ServidorSimulado servidor;

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    /**
     * Sobe o servidor substituto e põe o certificado de exemplo na pasta de configuração (uma
     * pasta de teste só deste processo, como ConfigPaths permite), como o usuário o poria.
     */
    @BeforeClass
    public static void iniciar() throws Exception {
        // o registro do programa fica na pasta de configuração verdadeira
        assertNotNull(ControleReceitanet.LOGGER);
        Configuracao.definir("teste.nao_exibir_mensagens", "true");
        File home = new File(System.getProperty("user.home"));
        // Only the directory name is set. The directory is created under user.home so that
        // ConfigPaths.getConfigDir points to it and the copy below lands there.
        Configuracao.definir("receitanet.config.dir", Files.createTempDirectory(home.toPath(), ".transmissor-teste").toFile().getName());
        Files.copy(EXEMPLO.toPath(), new File(ConfigPaths.getConfigDir(), "exemplo.p12").toPath());
        servidor = new ServidorSimulado(0, new String[0]);
        servidor.start();
        // The port is read back from the server and passed to the program through Configuracao.
        Configuracao.definir("transmissao.servidor.porta", "" + servidor.getPorta());
    }

    @AfterClass
    public static void parar() {
        // The certificate is deleted before its directory, because File.delete removes only empty
        // directories. The properties are reset and the held certificate is cleared so later tests
        // start without them.
        servidor.stop();
        File certificado = new File(ConfigPaths.getConfigDir(), "exemplo.p12");
        certificado.delete();
        certificado.getParentFile().delete();
        Configuracao.definir("receitanet.config.dir", null);
        Configuracao.definir("transmissao.servidor.porta", null);
        Configuracao.definir("teste.nao_exibir_mensagens", null);
        CertificateHolder.setCertificate(null);
    }

    /**
     * Responde aos diálogos de assinatura até que terminou() dê true: no de certificados escolhe o
     * primeiro e no de senha digita senha; com senha null fecha o de certificados sem escolher.
     *
     * @return quantos diálogos de assinatura apareceram
     */
    public static int responder(final String senha, Callable terminou) throws Exception {
        int dialogos = 0;
        // Polls at most 600 times, 100 ms apart, so about 60 seconds. It stops as soon as terminou
        // returns true.
        for (int i = 0; i < 600 && !Boolean.TRUE.equals(terminou.call()); i++) {
            Thread.sleep(100);
            for (final Window w : Window.getWindows()) {
                // The password dialog is recognised only by its title.
                boolean senhaPedida = w instanceof JDialog && "Senha do certificado".equals(((Dialog) w).getTitle());
                if (!w.isShowing() || !(w instanceof DialogoCertificados || senhaPedida)) {
                    continue;
                }
                dialogos++;
                // Components are touched on the event dispatch thread. Waiting for the answer
                // keeps the next poll from counting the same dialog before it closes.
                SwingUtilities.invokeAndWait(() -> {
                    if (senha == null) {
                        w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                    } else if (w instanceof DialogoCertificados) {
                        ((JDialog) w).getRootPane().getDefaultButton().doClick();
                    } else {
                        ((JPasswordField) procurar((Container) w, JPasswordField.class, null)).setText(senha);
                        ((AbstractButton) procurar((Container) w, AbstractButton.class, "OK")).doClick();
                    }
                });
            }
        }
        return dialogos;
    }

    /**
     * Depth-first; returns the first match. When texto is not null, the match is cast to
     * AbstractButton, so tipo must then be a button type.
     */
    private static Component procurar(Container c, Class tipo, String texto) {
        for (Component filho : c.getComponents()) {
            if (tipo.isInstance(filho) && (texto == null || texto.equals(((AbstractButton) filho).getText()))) {
                return filho;
            }
            Component achado = filho instanceof Container ? procurar((Container) filho, tipo, texto) : null;
            if (achado != null) {
                return achado;
            }
        }
        return null;
    }

    /** Roda o envio numa thread e responde aos diálogos; devolve {resultado, diálogos}. */
    public static int[] enviarRespondendo(Callable envio, String senha) throws Exception {
        // The send runs on its own thread because responder blocks this one while it polls and
        // answers dialogs.
        final FutureTask tarefa = new FutureTask(envio);
        new Thread(tarefa).start();
        int dialogos = responder(senha, () -> tarefa.isDone());
        // envio must return an Integer. get waits at most 10 seconds more once responder has
        // returned.
        return new int[] { ((Integer) tarefa.get(10, TimeUnit.SECONDS)).intValue(), dialogos };
    }

    public static int[] enviarDeclaracao(final File arquivo, final int modo, final StringBuffer mensagem,
            String senha) throws Exception {
        return enviarRespondendo(() -> new ControleReceitanet().enviarDeclaracao(null, arquivo, modo, mensagem), senha);
    }

    /** O recibo gravado ao lado do arquivo, ou null se não houver. */
    public static String recibo(File arquivo) throws Exception {
        // The file name up to and including the last dot, plus the receipt extension. For a name
        // without a dot, lastIndexOf gives -1, so only the extension is used.
        String nome = arquivo.getName().substring(0, arquivo.getName().lastIndexOf('.') + 1)
                + Mensagens.getString("extensao.arquivos.recibo");
        File recibo = new File(arquivo.getParentFile(), nome);
        return recibo.exists() ? new String(Files.readAllBytes(recibo.toPath()), "ISO-8859-1") : null;
    }

    /**
     * Grava o fluxo que o recibo transmitiu, confere-o com o MD5 do recibo do servidor e o abre
     * como o programa abre um arquivo com envelope: as assinaturas dele devem conferir.
     */
    public static Receipt conferirEnviado(Receipt enviado, File destino) throws Exception {
        InputStream fluxo = enviado.openStream();
        Files.copy(fluxo, destino.toPath());
        fluxo.close();
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(destino.toPath()));
        assertTrue(recibo(enviado.getArquivo()).contains("MD5: " + Conversoes.hexStringFromBytes(md5)));
        Receipt lido = new ControleReceitanet().abrirArquivo(destino, null);
        assertEquals(1, lido.getSignatureCount());
        lido.verifyIntegrity();
        return lido;
    }

    /** Um certificado do arquivo de exemplo, como o diálogo de certificados o entrega. */
    public static X509CertificadoWrapper certificado() {
        // An empty certificate chain; only the file and the alias identify the certificate.
        return new X509CertificadoWrapper(new X509Certificate[0], EXEMPLO.getAbsoluteFile(), "exemplo");
    }

    @Test
    public void assinarAbreOsDialogosEOEnvioSaiAssinado() throws Exception {
        File arquivo = DeclaracaoTeste.criar(pasta.getRoot(), "11111111111");
        StringBuffer mensagem = new StringBuffer();
        int[] r = enviarDeclaracao(arquivo, Receitanet.ASSINAR, mensagem, "exemplo");
        assertEquals(mensagem.toString(), 0, r[0]);
        // Two dialogs: the certificate choice, then the password.
        assertEquals(2, r[1]);
        assertTrue(recibo(arquivo).contains("Assinado digitalmente: sim"));
        assertNotNull(CertificateHolder.getCertificate());
    }

    @Test
    public void ultimoCertificadoAssinaSemDialogo() throws Exception {
        // a primeira assinatura, como o programa a faz, deixa o certificado e a senha guardados
        AssinadorDigital primeira = new AssinadorDigital(null);
        primeira.setCertificado(certificado(), "exemplo".toCharArray());
        assertNotNull(primeira.assinar(new byte[16], Hash.MD5));

        File arquivo = DeclaracaoTeste.criar(pasta.getRoot(), "22222222222");
        StringBuffer mensagem = new StringBuffer();
        int[] r = enviarDeclaracao(arquivo, Receitanet.ASSINAR_ULTIMO_CERTIFICADO, mensagem, null);
        assertEquals(mensagem.toString(), 0, r[0]);
        assertEquals(0, r[1]);
        assertTrue(recibo(arquivo).contains("Assinado digitalmente: sim"));
    }

    @Test
    public void assinaturaImpedidaOuCanceladaNaoEnvia() throws Exception {
        String impedida = Mensagens.getString("msg.erro.assinatura_impedida");
        File naoCertificavel = DeclaracaoTeste.criar(pasta.getRoot(), "33333333333", "NAO CERTIFICAVEL", false);
        StringBuffer mensagem = new StringBuffer();
        assertEquals(1, enviarDeclaracao(naoCertificavel, Receitanet.ASSINAR, mensagem, "exemplo")[0]);
        assertTrue(mensagem.toString().contains(impedida));

        // já assinado: o envelope traz a assinatura
        File assinado = EnvelopeTest.envelopar(DeclaracaoTeste.criar(pasta.newFolder(), "44444444444"), true);
        mensagem = new StringBuffer();
        int[] r = enviarDeclaracao(assinado, Receitanet.ASSINAR, mensagem, "exemplo");
        assertEquals(1, r[0]);
        // The already signed file is refused before any dialog opens.
        assertEquals(0, r[1]);
        assertTrue(mensagem.toString().contains(impedida));

        // diálogo de certificados fechado sem escolha
        File arquivo = DeclaracaoTeste.criar(pasta.newFolder(), "55555555555");
        mensagem = new StringBuffer();
        r = enviarDeclaracao(arquivo, Receitanet.ASSINAR, mensagem, null);
        assertEquals(1, r[0]);
        // Only the certificate dialog appeared; it was closed, so no receipt is written.
        assertEquals(1, r[1]);
        assertTrue(mensagem.toString().contains(Mensagens.getString("cancelamento.assinatura")));
        assertNull(recibo(arquivo));
    }
}
