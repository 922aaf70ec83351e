/*
 * Tests enviarSPED, in both its single-map and list forms, against a ServidorSimulado started for
 * each test. arquivoSped writes a file of text lines followed by two raw signatures and returns
 * the map that describes it; recibo derives the receipt file expected beside it. iniciar and parar
 * use Configuracao to override two settings around every test: the SPED port now points at the
 * running server, and teste.nao_exibir_mensagens is switched on. Results are checked through
 * return codes, per-map situations, messages and whether receipts exist.
 */
package serpro.receitanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

import jsignnet.aplicacao.Hash;
import jsignnet.crypto.X509CertificadoWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import servidor.ServidorSimulado;

/**
 * Envio de arquivos do SPED (enviarSPED) ao servidor simulado.
 */
public class EnvioSpedTest {

    /**
     * Files and receipts of one test stay in that test's own temporary root.
     */
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    /** A janela do programa do SPED. */
    private static final Window JANELA = new JFrame("SPED");

    /**
     * A new server is created in iniciar and stopped in parar, once per test.
     */
    private ServidorSimulado servidor;

    @Before
    public void iniciar() throws Exception {
        // This key is set before the server starts; parar removes it along with the port.
        Configuracao.definir("teste.nao_exibir_mensagens", "true");
        servidor = new ServidorSimulado(0, new String[0]);
        servidor.start();
        // The port is read with getPorta only after start, then written into the SPED port
        // setting.
        Configuracao.definir("transmissao.sped.servidor.porta", String.valueOf(servidor.getPorta()));
    }

    @After
    public void parar() {
        // The server stops first, then the overrides are dropped; definir with null removes the
        // key from the cache.
        servidor.stop();
        Configuracao.definir("transmissao.sped.servidor.porta", null);
        Configuracao.definir("teste.nao_exibir_mensagens", null);
    }

    /** Assinatura do stand-in sobre o digest dos dados. */
    private static byte[] assinar(Hash algoritmo, byte[] dados) throws Exception {
        // The data is digested with the given algorithm, then the digest is signed by a wrapper
        // built from the example .p12 file with an empty certificate chain.
        byte[] digest = algoritmo.geraDigest(new ByteArrayInputStream(dados), ProgressoVazio.getInstancia());
        return new X509CertificadoWrapper(new X509Certificate[0], new File("stubs/certificado-exemplo.p12"),
                "exemplo").assinar(algoritmo, digest, "exemplo".toCharArray(), false, false, null);
    }

    /** Um arquivo do SPED (dados seguidos de duas assinaturas) e o seu mapa de envio. */
    private Map arquivoSped(String nome, String ni) throws Exception {
        // Two text lines, the second a |9999| closing line; the name and the NI are written into
        // the first line.
        byte[] dados = ("|0000|LECD|01012023|31122023|" + nome + "|" + ni + "|\r\n|9999|2|\r\n")
                .getBytes("ISO-8859-1");
        // Both signatures cover only the data, one with SHA-1 and one with MD5, and they are
        // stored back to back after it.
        byte[] a1 = assinar(Hash.SHA1, dados);
        byte[] a2 = assinar(Hash.MD5, dados);
        ByteArrayOutputStream arquivo = new ByteArrayOutputStream();
        arquivo.write(dados);
        arquivo.write(a1);
        arquivo.write(a2);
        File f = new File(pasta.getRoot(), nome);
        FileOutputStream out = new FileOutputStream(f);
        out.write(arquivo.toByteArray());
        out.close();

        // Worked example: 50 data bytes and two 300-byte signatures give starts {50, 350} and
        // inclusive ends {349, 649}, the last one being the file's final byte.
        long inicio2 = dados.length + a1.length;
        Map m = new HashMap();
        m.put(ReceitanetSPED.JANELA, JANELA);
        m.put(ReceitanetSPED.ARQUIVO, f);
        m.put(ReceitanetSPED.ID_ARQUIVO, Integer.valueOf(7));
        m.put(ReceitanetSPED.NI, ni);
        m.put(ReceitanetSPED.TIPO_NI, "CNPJ");
        m.put(ReceitanetSPED.UF, "DF");
        m.put(ReceitanetSPED.INDICADOR_RETIFICADOR, Integer.valueOf(0));
        m.put(ReceitanetSPED.PERIODO_COMPETENCIA, Integer.valueOf(12));
        m.put(ReceitanetSPED.ANO_COMPETENCIA, Integer.valueOf(2023));
        m.put(ReceitanetSPED.HASH_ARQUIVO, new byte[] { 1, 2, 3 });
        m.put(ReceitanetSPED.DADOS_VALIDADOR, new byte[] { 4, 5 });
        m.put(ReceitanetSPED.DADOS_VALIDADOR_CHAVE, new byte[] { 6 });
        m.put(ReceitanetSPED.VERSAO_DESENVOLVIMENTO, Boolean.FALSE);
        m.put(ReceitanetSPED.CRITICA_PENDENCIA_UPLOAD, null);
        m.put(ReceitanetSPED.QUANTIDADE_ASSINATURAS, Integer.valueOf(2));
        m.put(ReceitanetSPED.LISTA_POSICOES_INICIO_ASSINATURAS, new long[] { dados.length, inicio2 });
        m.put(ReceitanetSPED.LISTA_POSICOES_FIM_ASSINATURAS, new long[] { inicio2 - 1, inicio2 + a2.length - 1 });
        // This must be a Long; the test with an Integer here expects a refusal.
        m.put(ReceitanetSPED.TAMANHO_ARQUIVO_SEM_ASSINATURAS, Long.valueOf(dados.length));
        return m;
    }

    private static File recibo(Map m) {
        File f = (File) m.get(ReceitanetSPED.ARQUIVO);
        // Only the last extension is replaced, so sped1.txt becomes sped1.REC in the same folder;
        // a name with no dot is left unchanged.
        return new File(f.getParentFile(), f.getName().replaceAll("\\.[^.]*$", ".REC"));
    }

    @Test
    public void enviaUmArquivoComDuasAssinaturas() throws Exception {
        Map m = arquivoSped("sped1.txt", "12345678000195");
        StringBuffer buffer = new StringBuffer();
        int situacao = new ControleReceitanet().enviarSPED(m, buffer);
        // The success text opens the buffer, and the overall code is 0.
        assertTrue(buffer.toString(), buffer.toString().startsWith("Declaração recebida com sucesso"));
        assertEquals(0, situacao);
        String recibo = new String(java.nio.file.Files.readAllBytes(recibo(m).toPath()), "ISO-8859-1");
        assertTrue(recibo, recibo.contains("NI: 12345678000195"));
        // The reported size is that of the whole file, signatures included.
        assertTrue(recibo, recibo.contains("Tamanho: " + ((File) m.get(ReceitanetSPED.ARQUIVO)).length() + " bytes"));
        assertTrue(recibo, recibo.contains("Assinado digitalmente: sim"));

        // o buffer pode ser nulo (ReceitanetSPED)
        Map m2 = arquivoSped("sped2.txt", "12345678000195");
        // A null buffer is accepted, and the receipt is still written.
        assertEquals(0, new ControleReceitanet().enviarSPED(m2, null));
        assertTrue(recibo(m2).exists());
    }

    @Test
    public void enviaUmaListaNumaConexao() throws Exception {
        // dois arquivos do mesmo NI: no SPED não há número de controle (-1)
        List lista = Arrays.asList(new Object[] { arquivoSped("spedA.txt", "11111111000191"),
                arquivoSped("spedB.txt", "11111111000191") });
        List mensagens = new ArrayList();
        List situacoes = new ArrayList();
        // The whole list goes in one call: the overall code is 0, each map's situation is 2, and
        // there is one message per map.
        int situacao = new ControleReceitanet().enviarSPED(lista, mensagens, situacoes);
        assertEquals(mensagens.toString(), 0, situacao);
        assertEquals(2, mensagens.size());
        assertEquals(Arrays.asList(new Integer[] { 2, 2 }), situacoes);
        for (int i = 0; i < 2; i++) {
            assertTrue((String) mensagens.get(i), ((String) mensagens.get(i)).startsWith("Declaração recebida"));
            assertTrue(recibo((Map) lista.get(i)).exists());
        }
    }

    @Test
    public void recusaListaVaziaOuNula() {
        // Both null and an empty list must raise IllegalArgumentException; returning normally
        // fails the test.
        List[] listas = { null, new ArrayList() };
        for (int i = 0; i < listas.length; i++) {
            try {
                new ControleReceitanet().enviarSPED(listas[i], new ArrayList(), new ArrayList());
                fail("aceitou " + listas[i]);
            } catch (IllegalArgumentException e) {
                // esperado
            }
        }
    }

    @Test
    public void recusaMapaInvalidoComMensagemESituacao() throws Exception {
        Map faltando = arquivoSped("faltando.txt", "33333333000191");
        faltando.remove(ReceitanetSPED.UF);
        Map malTipado = arquivoSped("maltipado.txt", "33333333000191");
        malTipado.put(ReceitanetSPED.TAMANHO_ARQUIVO_SEM_ASSINATURAS, Integer.valueOf(10));
        Map posicoes = arquivoSped("posicoes.txt", "33333333000191");
        // One end position for two signatures.
        posicoes.put(ReceitanetSPED.LISTA_POSICOES_FIM_ASSINATURAS, new long[] { 10 });
        Map semArquivo = arquivoSped("semarquivo.txt", "33333333000191");
        assertTrue(((File) semArquivo.get(ReceitanetSPED.ARQUIVO)).delete());
        // o arquivo muda depois de assinado: a assinatura não confere
        Map alterado = arquivoSped("alterado.txt", "33333333000191");
        RandomAccessFile f = new RandomAccessFile((File) alterado.get(ReceitanetSPED.ARQUIVO), "rw");
        // A newly opened RandomAccessFile writes at offset 0, so the leading '|' is replaced after
        // both signatures were made.
        f.write('X');
        f.close();

        // Each bad map is paired with the message key expected after the fixed ERRO! prefix.
        Object[][] casos = { { faltando, "erro.acionamento" }, { malTipado, "erro.acionamento" },
                { posicoes, "erro.acionamento" }, { semArquivo, "msg.erro.arquivo_invalido.arquivo_inexistente" },
                { alterado, "msg.erro.arquivo_invalido.arquivo_corrompido" } };
        for (int i = 0; i < casos.length; i++) {
            Map m = (Map) casos[i][0];
            List mensagens = new ArrayList();
            List situacoes = new ArrayList();
            // A one-map list must give code 1, situation 1, exactly one message, and no receipt.
            assertEquals(1, new ControleReceitanet().enviarSPED(Arrays.asList(new Object[] { m }), mensagens,
                    situacoes));
            assertEquals(Arrays.asList(new Integer[] { 1 }), situacoes);
            assertEquals(Arrays.asList(new String[] { "ERRO!\nO ARQUIVO NÃO FOI TRANSMITIDO.\n"
                    + Mensagens.getString((String) casos[i][1]) }), mensagens);
            assertFalse(recibo(m).exists());
        }

        // num lote, a falha é do segundo mapa; o primeiro não chegou a ser enviado
        List mensagens = new ArrayList();
        List situacoes = new ArrayList();
        // The good map comes first; semArquivo, whose file was already deleted, comes second.
        assertEquals(1, new ControleReceitanet().enviarSPED(
                Arrays.asList(new Object[] { arquivoSped("bom.txt", "33333333000191"), semArquivo }), mensagens, situacoes));
        // The expectations show the list refused as a whole: the first map keeps situation 0 and a
        // null message, and only the bad one gets 1.
        assertEquals(Arrays.asList(new Integer[] { 0, 1 }), situacoes);
        assertEquals(null, mensagens.get(0));
        assertTrue((String) mensagens.get(1), ((String) mensagens.get(1)).endsWith(
                Mensagens.getString("msg.erro.arquivo_invalido.arquivo_inexistente")));
    }
}
