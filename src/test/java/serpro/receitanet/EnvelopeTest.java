/*
 * Tests declarations that carry an envelope from GeradorEnvelope and are sent through
 * ControleReceitanet, and also the map form of enviar, which builds the envelope from the map's
 * entries. envelopar appends an envelope to a file made by DeclaracaoTeste, optionally with a
 * SHA-1 signature from the example certificate. mapa instead appends a bare signature and
 * describes where it lies through positions. A send counts as good when AssinaturaTest.recibo
 * finds a signed receipt, and as refused by the message text together with a null receipt. Class
 * setup and teardown are delegated to AssinaturaTest.iniciar and parar.
 */
package serpro.receitanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import jsignnet.aplicacao.Hash;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import serpro.receitanet.envelope.GeradorEnvelope;

/**
 * Arquivos com envelope (como um programa de declaração os grava) e o envio por enviar(Map).
 */
public class EnvelopeTest {

    /**
     * Each test gets a fresh temporary root; cases that need separate files call newFolder.
     */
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

    /** Assinatura, com o certificado de exemplo, do SHA-1 dos bytes. */
    static byte[] assinar(byte[] bytes) throws Exception {
        // Only the SHA-1 digest of the bytes is handed to the certificate, with Hash.SHA1 and the
        // example password.
        return AssinaturaTest.certificado().assinar(Hash.SHA1, MessageDigest.getInstance("SHA-1").digest(bytes),
                "exemplo".toCharArray(), false, true, null);
    }

    /** Acrescenta à declaração o envelope de GeradorEnvelope, assinado se pedido. */
    public static File envelopar(File declaracao, boolean assinado) throws Exception {
        // true signs the declaration's own bytes, read before the envelope is appended; false
        // passes null, so the envelope gets no signature.
        return envelopar(declaracao, assinado ? Files.readAllBytes(declaracao.toPath()) : null);
    }

    /** O envelope leva a assinatura de assinado (null: nenhuma), o resumo é o da declaração. */
    static File envelopar(File declaracao, byte[] assinado) throws Exception {
        // Precondition: a "#01" header, since the fixed offsets below belong to that 125-byte
        // layout; a file from criarAntigo would yield wrong fields.
        byte[] conteudo = Files.readAllBytes(declaracao.toPath());
        String cabecalho = new String(conteudo, 0, 125, "ISO-8859-1");
        GeradorEnvelope ge = new GeradorEnvelope();
        ge.setCertificavel(true);
        ge.setSistema("IRPF2024");
        ge.setExercicioPGD("2024");
        ge.setExercicioArquivo("2023");
        // Offsets 25 to 39 hold the 14-character NI padded with spaces, so trim gives back e.g.
        // 61111111111; the type is always CPF.
        ge.setNI(cabecalho.substring(25, 39).trim(), "CPF");
        // This name differs from the header's CONTRIBUINTE DE TESTE, so a test can tell which of
        // the two was read.
        ge.setNome("NOME DO ENVELOPE");
        ge.setUF("DF");
        // Offsets 105 to 115 hold the ten digits gravar wrote (the CRC-32 of the body line), so
        // the envelope's control number equals the header's.
        ge.setControleRFB(Long.parseLong(cabecalho.substring(105, 115)));
        // The MD5 covers the whole declaration as it was before the envelope was added; any byte
        // changed later breaks the match.
        ge.setHashArquivo(MessageDigest.getInstance("MD5").digest(conteudo));
        if (assinado != null) {
            // The signed size is the full declaration length whatever bytes were signed, so a
            // signature over other content still comes with a matching size.
            ge.setTamanhoAssinado(Long.valueOf(conteudo.length));
            ge.addAssinatura(assinar(assinado));
        }
        ByteArrayOutputStream arquivo = new ByteArrayOutputStream();
        arquivo.write(conteudo);
        // The envelope follows the declaration bytes and the file is overwritten in place, so the
        // same File is returned.
        arquivo.write(ge.gerarEnvelope());
        Files.write(declaracao.toPath(), arquivo.toByteArray());
        return declaracao;
    }

    private static String enviar(File arquivo) throws Exception {
        StringBuffer mensagem = new StringBuffer();
        // The send uses no window and no signing; the return code is ignored and only the message
        // text is kept for assertions.
        new ControleReceitanet().enviarDeclaracao(null, arquivo, Receitanet.NAO_ASSINAR, mensagem);
        return mensagem.toString();
    }

    private static void trocarByte(File arquivo, long posicao) throws Exception {
        RandomAccessFile raf = new RandomAccessFile(arquivo, "rw");
        // The byte is read, the position rewound, and the byte rewritten with its lowest bit
        // flipped, so the length stays the same but any digest taken earlier no longer matches.
        raf.seek(posicao);
        int b = raf.read();
        raf.seek(posicao);
        raf.write(b ^ 1);
        raf.close();
    }

    @Test
    public void envelopeAssinadoEConferidoAntesDeSair() throws Exception {
        File arquivo = envelopar(DeclaracaoTeste.criar(pasta.getRoot(), "61111111111"), true);
        enviar(arquivo);
        assertTrue(AssinaturaTest.recibo(arquivo).contains("Assinado digitalmente: sim"));

        String corrompido = Mensagens.getString("msg.erro.arquivo_invalido.arquivo_corrompido");
        // um byte trocado na declaração
        File trocado = envelopar(DeclaracaoTeste.criar(pasta.newFolder(), "62222222222"), true);
        // Byte 140 lies in the "#02" body line: the 125-byte header plus CR LF ends at 126, then
        // "#02" and ten length digits fill 127 to 139, so 140 is the first letter of CORPO.
        trocarByte(trocado, 140);
        assertTrue(enviar(trocado).contains(corrompido));
        assertNull(AssinaturaTest.recibo(trocado));
        // o MD5 confere, mas a assinatura é de outro conteúdo
        File outro = envelopar(DeclaracaoTeste.criar(pasta.newFolder(), "63333333333"), "outro".getBytes());
        // This refusal must show the same corrupted-file message as the flipped byte, with no
        // receipt written.
        assertTrue(enviar(outro).contains(corrompido));
        assertNull(AssinaturaTest.recibo(outro));
    }

    @Test
    public void envelopeSemAssinaturaEAssinadoNoEnvio() throws Exception {
        File arquivo = envelopar(DeclaracaoTeste.criar(pasta.getRoot(), "64444444444"), false);
        // Opening the file reads the envelope, so the name returned is the envelope's, not the
        // header's.
        final Receipt recibo = new ControleReceitanet().abrirArquivo(arquivo, null);
        assertEquals("NOME DO ENVELOPE", recibo.getName());
        final StringBuffer mensagem = new StringBuffer();
        // Signing is requested at send time, and "exemplo", the same password that assinar uses,
        // is handed to enviarRespondendo.
        int[] r = AssinaturaTest.enviarRespondendo(() -> new ControleReceitanet().enviarUnico(null, recibo, true, mensagem),
                "exemplo");
        // r[0] must be 0 and r[1] must be 2; on failure the message buffer is shown.
        assertEquals(mensagem.toString(), 0, r[0]);
        assertEquals(2, r[1]);
        assertTrue(AssinaturaTest.recibo(arquivo).contains("Assinado digitalmente: sim"));
        AssinaturaTest.conferirEnviado(recibo, new File(pasta.getRoot(), "enviado.dec"));
    }

    /** O mapa de enviar(Map) da declaração seguida da assinatura de assinado (null: da declaração). */
    private Map mapa(String ni, byte[] assinado) throws Exception {
        File arquivo = DeclaracaoTeste.criar(pasta.newFolder(), ni);
        byte[] declaracao = Files.readAllBytes(arquivo.toPath());
        // The signature is appended with no envelope, so the map has to describe where it lies.
        Files.write(arquivo.toPath(), assinar(assinado == null ? declaracao : assinado), StandardOpenOption.APPEND);
        Map mapa = new HashMap();
        mapa.put(Receitanet.JANELA, null);
        mapa.put(Receitanet.ARQUIVO, arquivo);
        mapa.put(Receitanet.ID_ARQUIVO, Integer.valueOf(1));
        mapa.put(Receitanet.NI, ni);
        mapa.put(Receitanet.NOME, "NOME DO MAPA");
        mapa.put(Receitanet.TIPO_NI, "CPF");
        mapa.put(Receitanet.UF, "DF");
        mapa.put(Receitanet.INDICADOR_RETIFICADOR, Integer.valueOf(0));
        mapa.put(Receitanet.PERIODO_COMPETENCIA, null);
        mapa.put(Receitanet.ANO_COMPETENCIA, null);
        // This MD5 is taken after the signature was appended, so it covers the whole file and not
        // the declaration alone.
        mapa.put(Receitanet.HASH_ARQUIVO, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(arquivo.toPath())));
        mapa.put(Receitanet.DADOS_VALIDADOR, new byte[] { 1, 2, 3 });
        mapa.put(Receitanet.VERSAO_DESENVOLVIMENTO, Boolean.FALSE);
        mapa.put(Receitanet.CRITICA_PENDENCIA_UPLOAD, null);
        mapa.put(Receitanet.QUANTIDADE_ASSINATURAS, Integer.valueOf(1));
        // The signature starts right after the declaration and its end is inclusive: n declaration
        // bytes plus an s-byte signature give start n and end n + s - 1.
        mapa.put(Receitanet.LISTA_POSICOES_INICIO_ASSINATURAS, new long[] { declaracao.length });
        mapa.put(Receitanet.LISTA_POSICOES_FIM_ASSINATURAS, new long[] { arquivo.length() - 1 });
        mapa.put(Receitanet.TAMANHO_ARQUIVO_SEM_ASSINATURAS, Long.valueOf(declaracao.length));
        mapa.put(Receitanet.EXERCICIO_PA, "2024");
        mapa.put(Receitanet.EXERCICIO_ARQUIVO, "2023");
        mapa.put(Receitanet.VERSAO_PA, Integer.valueOf(1));
        mapa.put(Receitanet.IDENTIFICADOR_SISTEMA, "IRPF2024");
        // 4294967295 is the largest value that fits in 32 unsigned bits; the receipt read back
        // reports it as a long.
        mapa.put(Receitanet.CONTROLE_RFB, "4294967295");
        // The ext_ prefix is dropped on the way out, as the later check of extra data "origem"
        // shows.
        mapa.put("ext_origem", "teste");
        return mapa;
    }

    private static String enviar(Map mapa) {
        StringBuffer mensagem = new StringBuffer();
        // Only for refusal cases: the call must return 1.
        assertEquals(1, new ControleReceitanet().enviar(mapa, false, mensagem));
        return mensagem.toString();
    }

    @Test
    public void enviarMapaMontaOEnvelopeEEnvia() throws Exception {
        Map mapa = mapa("71111111111", null);
        StringBuffer mensagem = new StringBuffer();
        // 0 means sent; the buffer text is shown if not.
        assertEquals(mensagem.toString(), 0, new ControleReceitanet().enviar(mapa, false, mensagem));
        File arquivo = (File) mapa.get(Receitanet.ARQUIVO);
        assertTrue(AssinaturaTest.recibo(arquivo).contains("Assinado digitalmente: sim"));
        // o que saiu: o arquivo e o envelope montado do mapa, com a assinatura e o dado adicional
        Receipt lido = AssinaturaTest.conferirEnviado(new EnvelopeDocument(mapa), new File(pasta.getRoot(), "enviado.dec"));
        assertEquals("teste", lido.getExtraData().get("origem"));
        assertEquals(4294967295L, lido.getControlNumber());

        // sem buffer, como a interface permite
        assertEquals(0, new ControleReceitanet().enviar(mapa("72222222222", null), false, null));

        mapa = mapa("73333333333", null);
        mensagem = new StringBuffer();
        // true as the second argument is refused with 1, a message naming enviarDeclaracao(), and
        // no receipt.
        assertEquals(1, new ControleReceitanet().enviar(mapa, true, mensagem));
        assertTrue(mensagem.toString(), mensagem.toString().contains("enviarDeclaracao()"));
        assertNull(AssinaturaTest.recibo((File) mapa.get(Receitanet.ARQUIVO)));
    }

    @Test
    public void mapaInvalidoERecusado() throws Exception {
        String acionamento = Mensagens.getString("erro.acionamento");
        String envelope = Mensagens.getString("msg.erro.envelope");
        // Each row holds a key, the value put in its place, and the message expected. The values
        // are a String where an Integer was, a control number that does not parse, one just past
        // 4294967295, and two end positions for a single signature.
        Object[][] casos = {
            { Receitanet.INDICADOR_RETIFICADOR, "0", acionamento },
            { Receitanet.CONTROLE_RFB, "abc", envelope },
            { Receitanet.CONTROLE_RFB, "4294967296", envelope },
            { Receitanet.LISTA_POSICOES_FIM_ASSINATURAS, new long[] { 1, 2 }, acionamento },
            // lida um byte adiante, não é uma assinatura
            { Receitanet.LISTA_POSICOES_INICIO_ASSINATURAS, null, Mensagens.getString("msg.erro.assinatura_invalida") },
        };
        for (int i = 0; i < casos.length; i++) {
            // The NIs 80000000000, 81000000000 and so on differ in their first eight digits, so
            // each case gets its own file name.
            Map mapa = mapa("8" + i + "000000000", null);
            // null means edit in place: the long[] in the map is incremented directly, so the
            // signature start moves one byte later.
            if (casos[i][1] == null) {
                ((long[]) mapa.get(casos[i][0]))[0]++;
            } else {
                mapa.put(casos[i][0], casos[i][1]);
            }
            String mensagem = enviar(mapa);
            assertTrue(i + ": " + mensagem, mensagem.contains((String) casos[i][2]));
        }
        Map semChave = mapa("89000000000", null);
        // A missing key is refused with the same message as a wrongly typed value.
        semChave.remove(Receitanet.HASH_ARQUIVO);
        assertTrue(enviar(semChave).contains(acionamento));

        String corrompido = Mensagens.getString("msg.erro.arquivo_invalido.arquivo_corrompido");
        Map trocado = mapa("89100000000", null);
        // The flipped byte lies in the declaration part, which both the stored MD5 and the
        // signature cover.
        trocarByte((File) trocado.get(Receitanet.ARQUIVO), 140);
        assertTrue(enviar(trocado).contains(corrompido));
        // o resumo confere, mas a assinatura é de outro conteúdo
        assertTrue(enviar(mapa("89200000000", "outro".getBytes())).contains(corrompido));
    }
}
