/*
 * Drives ControleReceitanet.enviarDeclaracao against a ServidorSimulado, over the plain and the
 * secure transport. It checks the receipt written beside each declaration, a batch that stops at a
 * refused file, refusals, connection and file errors, cancelling from the progress window and
 * resuming a cut transfer. A test that needs a server calls servidor first, which stores that
 * server's port under transmissao.servidor.porta; parar stops it and clears that key and the
 * message switch after each test. Lower-level tests build frames with PlainFrameTransport and
 * CompressedChannel, talk to a hand-made TLS listener, and answer a file chooser opened by
 * FileTransfer.save.
 */
package serpro.receitanet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.Inflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import serpro.receitanet.util.Conversoes;
import servidor.ServidorSimulado;

/**
 * Envio de declarações (enviarDeclaracao) ao servidor simulado, pelos dois transportes, e os seus
 * erros.
 */
public class TransmissaoTest {

    /**
     * Each test gets its own folder, deleted afterwards, so declarations and receipts from one
     * test never meet another's.
     */
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    /**
     * Set only by servidor and null in tests that never start one, which is why parar checks it
     * before stopping.
     */
    private ServidorSimulado servidor;

    @Before
    public void iniciar() {
        // Set before every test so the client runs without showing its messages; LoadActionTest
        // sets it to false instead when it needs the dialogs.
        Configuracao.definir("teste.nao_exibir_mensagens", "true");
    }

    @After
    public void parar() {
        if (servidor != null) {
            servidor.stop();
        }
        // Cleared so that no later test inherits a port whose server has already been stopped.
        Configuracao.definir("transmissao.servidor.porta", null);
        Configuracao.definir("teste.nao_exibir_mensagens", null);
    }

    private void servidor(String[] opcoes) throws Exception {
        // Built with port 0; the port actually in use is read back with getPorta and written to
        // the key the client reads, so enviarDeclaracao reaches this server.
        servidor = new ServidorSimulado(0, opcoes);
        servidor.start();
        Configuracao.definir("transmissao.servidor.porta", String.valueOf(servidor.getPorta()));
    }

    private static File recibo(File declaracao) {
        // Same folder, with .DEC replaced by .REC in the name; for example, 12345678-TESTE.DEC
        // gives 12345678-TESTE.REC.
        return new File(declaracao.getParentFile(), declaracao.getName().replace(".DEC", ".REC"));
    }

    private static String ler(File f) throws IOException {
        // ISO-8859-1 maps each byte to one char, so substring offsets such as
        // DeclaracaoTeste.CONTROLE are byte offsets into the file.
        return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
    }

    /** O recibo confere com a declaração: NI, número de controle, tamanho e MD5 do arquivo. */
    private static void confere(File declaracao, String ni) throws Exception {
        String recibo = ler(recibo(declaracao));
        // The ten-digit field is parsed as a long because the receipt prints it without leading
        // zeros; for example, 0000001234 is printed as 1234.
        String controle = ler(declaracao).substring(DeclaracaoTeste.CONTROLE, DeclaracaoTeste.CONTROLE + 10);
        // The MD5 is taken over the whole file on disk, so a receipt built from a partial or
        // altered upload fails the last check.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(declaracao.toPath()));
        // Each expected line ends in \r\n, so a printed value that merely starts with the expected
        // one, such as 12345 against 1234, cannot pass.
        assertTrue(recibo, recibo.contains("NI: " + ni + "\r\n"));
        assertTrue(recibo, recibo.contains("Número de controle: " + Long.parseLong(controle) + "\r\n"));
        assertTrue(recibo, recibo.contains("Tamanho: " + declaracao.length() + " bytes\r\n"));
        assertTrue(recibo, recibo.contains("MD5: " + Conversoes.hexStringFromBytes(md5) + "\r\n"));
    }

    /** Declaração com dados aleatórios (que não se comprimem) do tamanho dado. */
    private File grande(String ni, int tamanho) throws IOException {
        byte[] dados = new byte[tamanho];
        // Seed 1 gives the same bytes on every run.
        new Random(1).nextBytes(dados);
        return DeclaracaoTeste.gravar(new File(pasta.getRoot(), DeclaracaoTeste.nomeArquivo(ni)),
                DeclaracaoTeste.cabecalho(ni, DeclaracaoTeste.NOME, true), DeclaracaoTeste.CONTROLE, dados);
    }

    @Test
    public void enviaUmaDeclaracaoEGravaORecibo() throws Exception {
        servidor(new String[0]);
        File dec = DeclaracaoTeste.criar(pasta.getRoot(), "12345678000199");
        // Snapshot of the windows and threads alive before sending; only those created afterwards
        // count as leftovers in the checks at the end.
        List antes = new ArrayList(Arrays.asList(Window.getWindows()));
        antes.addAll(Thread.getAllStackTraces().keySet());
        StringBuffer mensagem = new StringBuffer();
        // Boolean overload: it returns 0 on success and fills mensagem with the text meant for the
        // user.
        assertEquals(0, new ControleReceitanet().enviarDeclaracao(null, dec, false, mensagem));
        assertTrue(mensagem.toString(), mensagem.toString().startsWith("Declaração recebida com sucesso. Recibo nº "));
        confere(dec, "12345678000199");
        assertTrue(ler(recibo(dec)).contains("Assinado digitalmente: não"));
        // pelo modo de assinatura, sem buffer (a interface o permite)
        File outra = DeclaracaoTeste.criar(pasta.getRoot(), "87654321000199");
        // The same kind of send through the int-mode overload, with a null buffer; it must still
        // return 0 and write a receipt.
        assertEquals(0, new ControleReceitanet().enviarDeclaracao(null, outra, Receitanet.NAO_ASSINAR, null));
        confere(outra, "87654321000199");

        // nenhuma janela de progresso nem monitor fica vivo, a prender a máquina Java do programa
        Thread.sleep(300);
        // An empty invokeAndWait returns only after every event queued before it has run on the
        // event thread, so pending window disposals are done before getWindows is read.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        Window[] janelas = Window.getWindows();
        for (int i = 0; i < janelas.length; i++) {
            // Fails on any window that is still displayable and was not in the snapshot; disposed
            // windows remain in getWindows but are no longer displayable.
            assertFalse(janelas[i].toString(), janelas[i].isDisplayable() && !antes.contains(janelas[i]));
        }
        Object[] threads = Thread.getAllStackTraces().keySet().toArray();
        for (int i = 0; i < threads.length; i++) {
            // The same rule for ProgressMonitor threads started during the two sends.
            assertFalse(threads[i] instanceof ProgressMonitor && !antes.contains(threads[i]));
        }
    }

    @Test
    public void enviaUmLoteNumaConexaoSeguraEParaNoArquivoRecusado() throws Exception {
        // The -seguro option makes the server use the secure transport for this batch.
        servidor(new String[] { "-seguro" });
        String[] nis = { "11111111000191", "22222222000191", "33333333000191" };
        List arquivos = new ArrayList();
        List modos = new ArrayList();
        for (int i = 0; i < nis.length; i++) {
            arquivos.add(DeclaracaoTeste.criar(pasta.getRoot(), nis[i]));
            // One mode per file, matched by index with arquivos.
            modos.add(Integer.valueOf(Receitanet.NAO_ASSINAR));
        }
        List mensagens = new ArrayList();
        List situacoes = new ArrayList();
        // Batch overload: it fills mensagens and situacoes with one entry per file, in order, and
        // in the first batch every file ends with situation 2.
        assertEquals(0, new ControleReceitanet().enviarDeclaracao(null, arquivos, modos, mensagens, situacoes));
        assertEquals(Arrays.asList(new Integer[] { 2, 2, 2 }), situacoes);
        for (int i = 0; i < nis.length; i++) {
            assertTrue((String) mensagens.get(i), ((String) mensagens.get(i)).startsWith("Declaração recebida"));
            confere((File) arquivos.get(i), nis[i]);
        }

        // o segundo do lote já foi recebido: o servidor o recusa e o lote para nele
        File outra = DeclaracaoTeste.criar(pasta.newFolder(), "44444444000191");
        // A new file comes first, then the already accepted second and third files; the modes list
        // from the first batch still has exactly three entries.
        List lote = Arrays.asList(new File[] { outra, (File) arquivos.get(1), (File) arquivos.get(2) });
        mensagens.clear();
        situacoes.clear();
        // The call returns 1 because a file was refused; the situations read 0 for the new file, 1
        // for the refused one and -1 for the file after the stop.
        assertEquals(1, new ControleReceitanet().enviarDeclaracao(null, lote, modos, mensagens, situacoes));
        assertEquals(Arrays.asList(new Integer[] { 0, 1, -1 }), situacoes);
        assertTrue((String) mensagens.get(1), ((String) mensagens.get(1)).startsWith("A declaração do NI 22222222000191"));
        assertFalse(recibo(outra).exists());
    }

    @Test
    public void servidorRecusaADeclaracaoJaRecebidaEDevolveORecibo() throws Exception {
        servidor(new String[0]);
        File dec = DeclaracaoTeste.criar(pasta.getRoot(), "12345678000199");
        // The first send stores the receipt; deleting it afterwards proves that the refusal below
        // writes the file again.
        assertEquals(0, new ControleReceitanet().enviarDeclaracao(null, dec, Receitanet.NAO_ASSINAR, new StringBuffer()));
        String primeiro = ler(recibo(dec));
        assertTrue(recibo(dec).delete());

        final List registros = new ArrayList();
        // Collects every message logged under serpro.receitanet, so the code that is kept out of
        // the user message can be found.
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                registros.add(r.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger.getLogger("serpro.receitanet").addHandler(handler);
        StringBuffer mensagem = new StringBuffer();
        try {
            assertEquals(1, new ControleReceitanet().enviarDeclaracao(null, dec, Receitanet.NAO_ASSINAR, mensagem));
        } finally {
            // Removed in finally so that a failed assertion does not leave the handler on a logger
            // that later tests share.
            Logger.getLogger("serpro.receitanet").removeHandler(handler);
        }
        // o texto do servidor sem o código, que vai ao registro; o arquivo da recusa, ao lado da declaração
        String controle = String.valueOf(Long.parseLong(ler(dec).substring(DeclaracaoTeste.CONTROLE, DeclaracaoTeste.CONTROLE + 10)));
        assertEquals("A declaração do NI 12345678000199 com número de controle " + controle + " já foi recebida.",
                mensagem.toString());
        assertTrue(registros.toString(), registros.toString().contains("é 0201."));
        // The refusal carries the earlier receipt, which is written back under the same .REC name
        // with identical content.
        assertEquals(primeiro, ler(recibo(dec)));
    }

    @Test
    public void errosAntesDoEnvio() throws Exception {
        File dec = DeclaracaoTeste.criar(pasta.getRoot(), "12345678000199");
        // Binding port 0 lets the system pick a port; closing it straight away leaves no listener
        // there, so the connection attempt below fails.
        ServerSocket livre = new ServerSocket(0);
        Configuracao.definir("transmissao.servidor.porta", String.valueOf(livre.getLocalPort()));
        livre.close();

        // ninguém ouve na porta
        StringBuffer mensagem = new StringBuffer();
        assertEquals(1, new ControleReceitanet().enviarDeclaracao(null, dec, false, mensagem));
        // endsWith is used because the message may carry a prefix before the text of the
        // transmissao.erro.conexao key.
        assertTrue(mensagem.toString(), mensagem.toString().endsWith(Mensagens.getString("transmissao.erro.conexao")));

        // arquivo corrompido (o CRC do trailer não confere): recusado antes da conexão
        byte[] bytes = Files.readAllBytes(dec.toPath());
        // The third byte from the end is flipped: '0' becomes '1' and anything else becomes '0',
        // so the byte always changes.
        bytes[bytes.length - 3] = (byte) (bytes[bytes.length - 3] == '0' ? '1' : '0');
        // Same name in a new folder, so dec itself stays intact for the next case.
        File corrompido = new File(pasta.newFolder(), dec.getName());
        Files.write(corrompido.toPath(), bytes);
        mensagem.setLength(0);
        assertEquals(1, new ControleReceitanet().enviarDeclaracao(null, corrompido, false, mensagem));
        assertTrue(mensagem.toString(), mensagem.toString().endsWith(
                Mensagens.getString("msg.erro.arquivo_invalido.arquivo_corrompido")));

        // recepção encerrada: o servidor recusa a conexão logo na abertura com "CODIGO.texto"
        servidor(new String[] { "-fechado" });
        mensagem.setLength(0);
        assertEquals(1, new ControleReceitanet().enviarDeclaracao(null, dec, false, mensagem));
        // assertEquals rather than endsWith: the whole message is the server's text after the code
        // and the dot.
        assertEquals("O período de recepção está encerrado. Tente novamente mais tarde.", mensagem.toString());
        assertFalse(recibo(dec).exists());
    }

    @Test
    public void usuarioCancelaOEnvio() throws Exception {
        servidor(new String[0]);
        // 4 MiB of random data keeps the transfer running long enough for the progress window to
        // appear and be cancelled.
        File dec = grande("12345678000199", 4 * 1024 * 1024);
        // aperta Cancelar na janela de progresso da transmissão assim que ela aparece
        Thread cancelar = new Thread() {
            public void run() {
                // Polls at most 2000 times, 5 ms apart (about 10 s plus scanning time), for a
                // showing SteppedProgress.
                for (int i = 0; i < 2000; i++) {
                    Window[] janelas = Window.getWindows();
                    for (int j = 0; j < janelas.length; j++) {
                        if (janelas[j] instanceof SteppedProgress && janelas[j].isShowing()) {
                            final AbstractButton botao = ((SteppedProgress) janelas[j]).getBotaoCancelar();
                            // The click is posted to the event thread, where Swing components are
                            // meant to be touched, and the watcher ends after this first click.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    botao.doClick();
                                }
                            });
                            return;
                        }
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        // An interrupt ends the watcher without clicking anything.
                        return;
                    }
                }
            }
        };
        cancelar.start();
        StringBuffer mensagem = new StringBuffer();
        assertEquals(1, new ControleReceitanet().enviarDeclaracao(null, dec, false, mensagem));
        // Joined before the assertions, so the watcher has finished and cannot click some later
        // window.
        cancelar.join();
        assertTrue(mensagem.toString(), mensagem.toString().endsWith(Mensagens.getString("cancelamento.transmissao")));
        assertFalse(recibo(dec).exists());
    }

    @Test
    public void retomadaEnviaSoORestante() throws Exception {
        servidor(new String[0]);
        File dec = grande("12345678000199", 100000);
        byte[] bytes = Files.readAllBytes(dec.toPath());

        // um envio cortado: cabeçalho, posição 0, os primeiros 40000 bytes e a conexão cai
        ArquivoDeclaracao d = new ArquivoDeclaracao(dec, null, ProgressoVazio.getInstancia());
        d.verifyIntegrity();
        SocketTransport conexao = SocketTransport.connect("localhost", servidor.getPorta());
        new FileHeaderSender(conexao, conexao.getLocalAddress(), d, false, 0).execute();
        // The server's first reply asks for data from offset 0, since nothing of this file has
        // arrived yet.
        assertEquals(0, ((DataMessage) new MessageReader(conexao).readMessage()).getOffset());
        // A single packet with the first 40000 of the 100000 bytes; closing right after it cuts
        // the send midway.
        new EmptyPacketSender(conexao).send(Arrays.copyOf(bytes, 40000));
        conexao.close();
        // Gives the server time to handle the dropped connection before the full send starts.
        Thread.sleep(500);

        // o servidor pede a partir de 40000; se o cliente mandasse tudo, o MD5 não conferiria
        StringBuffer mensagem = new StringBuffer();
        assertEquals(0, new ControleReceitanet().enviarDeclaracao(null, dec, false, mensagem));
        confere(dec, "12345678000199");
    }

    @Test
    public void formatoDosQuadrosDosDoisCanais() throws Exception {
        // canal 0: [0][tamanho][tag][conteúdo]
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        // The length is two bytes, big-endian, and counts only the content: 0,3 for 'A',5,6, with
        // tag 1 coming between the length and the content.
        new PlainFrameTransport(null, saida).writeMessage((byte) 1, new byte[] { 'A', 5, 6 });
        assertArrayEquals(new byte[] { 0, 0, 3, 1, 'A', 5, 6 }, saida.toByteArray());
        // Bytes 1 to 6, without the channel byte: readMessage starts at the length and returns the
        // tag followed by the content.
        byte[] quadro = Arrays.copyOfRange(saida.toByteArray(), 1, 7);
        assertArrayEquals(new byte[] { 1, 'A', 5, 6 },
                new PlainFrameTransport(new ByteArrayInputStream(quadro), null).readMessage());

        // canal 1: [1][tamanho comprimido][tag][conteúdo comprimido (zlib)]
        byte[] conteudo = new byte[3000];
        Arrays.fill(conteudo, (byte) 'x');
        saida.reset();
        new CompressedChannel(null, saida).writeMessage((byte) 0, conteudo);
        byte[] escrito = saida.toByteArray();
        assertEquals(1, escrito[0]);
        // The length counts only the compressed content, that is, the total minus the channel
        // byte, the two length bytes and the tag; for example, 20 bytes written give a length of
        // 16.
        assertEquals(escrito.length - 4, ((escrito[1] & 0xFF) << 8) | (escrito[2] & 0xFF));
        assertEquals(0, escrito[3]);
        Inflater inflater = new Inflater();
        // An Inflater with default settings expects a zlib header, so this checks for a complete
        // zlib stream that finishes at exactly 3000 bytes.
        inflater.setInput(escrito, 4, escrito.length - 4);
        byte[] descomprimido = new byte[4000];
        assertEquals(3000, inflater.inflate(descomprimido));
        assertTrue(inflater.finished());
        assertArrayEquals(conteudo, Arrays.copyOf(descomprimido, 3000));
        // Read from offset 1, past the channel byte, as with channel 0; the result is the tag
        // followed by the decompressed content.
        byte[] lido = new CompressedChannel(new ByteArrayInputStream(escrito, 1, escrito.length - 1), null).readMessage();
        assertEquals(0, lido[0]);
        assertArrayEquals(conteudo, Arrays.copyOfRange(lido, 1, lido.length));
    }

    @Test
    public void mensagemDoServidorQueChegaAntesDeDoisEnviosNaoSePerde() throws Exception {
        // servidor TLS que responde logo após a abertura, antes de o cliente ler: [canal 0][tamanho 1][1][5]
        KeyStore chaves = KeyStore.getInstance("JKS");
        chaves.load(new FileInputStream("stubs/servidor.jks"), "servidor".toCharArray());
        // Server key material comes from stubs/servidor.jks; the null trust managers and null
        // random source in init leave those to the defaults.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(chaves, "servidor".toCharArray());
        final SSLContext contexto = SSLContext.getInstance("TLS");
        contexto.init(kmf.getKeyManagers(), null, null);
        // Backlog of 1, bound to localhost, the same host name the client connects to.
        final ServerSocket escuta = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
        Thread t = new Thread() {
            public void run() {
                try {
                    Socket s = escuta.accept();
                    // The opening exchange is plain: 15 bytes are read and 15 bytes written before
                    // the same socket is wrapped in TLS.
                    new DataInputStream(s.getInputStream()).readFully(new byte[15]);
                    s.getOutputStream().write(Conversoes.bytesFromString("E00000000000000"));
                    // This createSocket form layers a server-mode TLS socket over the accepted
                    // one; true makes closing it close the underlying socket too.
                    Socket ssl = contexto.getSocketFactory().createSocket(s, null, true);
                    // The frame is written before anything is read, so it is already in flight
                    // when the client sends.
                    ssl.getOutputStream().write(new byte[] { 0, 0, 1, 1, 5 });
                    // Then the socket is drained until the client closes it, or for up to 3
                    // seconds of silence.
                    ssl.setSoTimeout(3000);
                    InputStream in = ssl.getInputStream();
                    try {
                        while (in.read() != -1) {
                        }
                    } catch (SocketTimeoutException e) {
                        // o cliente não fechou: encerra
                    }
                    ssl.close();
                } catch (IOException e) {
                    // Rethrown unchecked; this ends only the server thread and does not fail the
                    // test by itself.
                    throw new IllegalStateException(e);
                }
            }
        };
        t.start();
        SocketTransport conexao = SocketTransport.connect("localhost", escuta.getLocalPort());
        // Waits so the server's frame has arrived before the client's two sends.
        Thread.sleep(300);
        new EmptyPacketSender(conexao).send(new byte[] { 1 });
        new EmptyPacketSender(conexao).send(new byte[] { 2 });
        // The early frame is still pending after the sends, and readPacket returns its tag and
        // content, 1 and 5, without the channel and length bytes.
        assertTrue(conexao.hasPendingByte());
        assertArrayEquals(new byte[] { 1, 5 }, conexao.readPacket());
        conexao.close();
        // Joined before closing the listener, so the server thread is done with its socket.
        t.join();
        escuta.close();
    }

    @Test
    public void arquivoDoServidorVaiParaOArquivoEscolhidoPeloUsuario() throws Exception {
        final Receipt declaracao = new ControleReceitanet().abrirArquivo(
                DeclaracaoTeste.criar(pasta.getRoot(), "12345678000199"), null);
        // Hand-built message with code 0x03; arq holds the bytes the chosen file must end up
        // containing.
        MessageCodec m = new MessageCodec();
        m.setCode((byte) 0x03);
        m.addLong("subtipo", 0, 1);
        m.addString("texto", "0201.Declaração já recebida.");
        m.addLong("local_arq", 1, 1);
        m.addBytes("arq", Conversoes.bytesFromString("RECIBO ANTERIOR"));
        final FileTransfer recusa = new FileTransfer(null, m.toBytes());
        final File escolhido = new File(pasta.newFolder(), "escolhido.REC");
        // One-slot array through which the worker thread hands back any Throwable, since an
        // exception thrown there would not fail the test.
        final Throwable[] erro = new Throwable[1];
        Thread gravar = new Thread() {
            public void run() {
                try {
                    // save runs off the test thread and stays alive until its chooser is answered,
                    // which leaves the test thread free to answer it.
                    recusa.save(declaracao);
                } catch (Throwable e) {
                    erro[0] = e;
                }
            }
        };
        gravar.start();
        // o usuário escolhe outra pasta e outro nome no diálogo de gravação
        for (int i = 0; i < 100 && gravar.isAlive(); i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
                    final JFileChooser seletor = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
                    // The file is selected and approved on the event thread; approveSelection
                    // closes the chooser so that save can go on.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            seletor.setSelectedFile(escolhido);
                            seletor.approveSelection();
                        }
                    });
                }
            }
        }
        gravar.join();
        // No error came back from the thread, and the file at the path the user picked holds the
        // arq bytes.
        assertEquals(null, erro[0]);
        assertEquals("RECIBO ANTERIOR", ler(escolhido));
    }
}
