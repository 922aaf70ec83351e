package serpro.receitanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import jsignnet.aplicacao.Hash;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import serpro.receitanet.envelope.Envelope;
import serpro.receitanet.envelope.GeradorEnvelope;

/**
 * Arquivos com envelope (como um programa de declaração os grava) e o envio por enviar(Map).
 */
public class EnvelopeTest {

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
        return AssinaturaTest.certificado().assinar(Hash.SHA1, MessageDigest.getInstance("SHA-1").digest(bytes),
                "exemplo".toCharArray(), false, true, null);
    }

    /** Acrescenta à declaração o envelope de GeradorEnvelope, assinado se pedido. */
    public static File envelopar(File declaracao, boolean assinado) throws Exception {
        byte[] conteudo = Files.readAllBytes(declaracao.toPath());
        return envelopar(declaracao, conteudo, assinado ? assinar(conteudo) : null);
    }

    static File envelopar(File declaracao, byte[] conteudo, byte[] assinatura) throws Exception {
        String cabecalho = new String(conteudo, 0, 125, "ISO-8859-1");
        GeradorEnvelope ge = new GeradorEnvelope();
        ge.setCertificavel(true);
        ge.setSistema("IRPF2024");
        ge.setExercicioPGD("2024");
        ge.setExercicioArquivo("2023");
        ge.setNI(cabecalho.substring(25, 39).trim(), "CPF");
        ge.setNome("NOME DO ENVELOPE");
        ge.setUF("DF");
        ge.setControleRFB(Long.parseLong(cabecalho.substring(105, 115)));
        ge.setHashArquivo(MessageDigest.getInstance("MD5").digest(conteudo));
        if (assinatura != null) {
            ge.setTamanhoAssinado(Long.valueOf(conteudo.length));
            ge.addAssinatura(assinatura);
        }
        ByteArrayOutputStream arquivo = new ByteArrayOutputStream();
        arquivo.write(conteudo);
        arquivo.write(ge.gerarEnvelope());
        Files.write(declaracao.toPath(), arquivo.toByteArray());
        return declaracao;
    }

    private static String enviar(File arquivo) throws Exception {
        StringBuffer mensagem = new StringBuffer();
        new ControleReceitanet().enviarDeclaracao(null, arquivo, Receitanet.NAO_ASSINAR, mensagem);
        return mensagem.toString();
    }

    private static void trocarByte(File arquivo, long posicao) throws Exception {
        RandomAccessFile raf = new RandomAccessFile(arquivo, "rw");
        raf.seek(posicao);
        int b = raf.read();
        raf.seek(posicao);
        raf.write(b ^ 1);
        raf.close();
    }

    @Test
    public void envelopeAssinadoEConferidoAntesDeSair() throws Exception {
        File arquivo = envelopar(DeclaracaoTeste.criar(pasta.getRoot(), "61111111111"), true);
        StringBuffer mensagem = new StringBuffer();
        assertEquals(0, AssinaturaTest.enviarDeclaracao(arquivo, Receitanet.NAO_ASSINAR, mensagem, null)[0]);
        assertTrue(AssinaturaTest.recibo(arquivo).contains("Assinado digitalmente: sim"));

        String corrompido = Mensagens.getString("msg.erro.arquivo_invalido.arquivo_corrompido");
        // um byte trocado na declaração
        File trocado = envelopar(DeclaracaoTeste.criar(pasta.newFolder(), "62222222222"), true);
        trocarByte(trocado, 140);
        assertTrue(enviar(trocado).contains(corrompido));
        assertNull(AssinaturaTest.recibo(trocado));
        // o MD5 confere, mas a assinatura é de outro conteúdo
        File outro = DeclaracaoTeste.criar(pasta.newFolder(), "63333333333");
        envelopar(outro, Files.readAllBytes(outro.toPath()), assinar("outro conteudo".getBytes()));
        assertTrue(enviar(outro).contains(corrompido));
        assertNull(AssinaturaTest.recibo(outro));
    }

    @Test
    public void envelopeSemAssinaturaEAssinadoNoEnvio() throws Exception {
        File arquivo = envelopar(DeclaracaoTeste.criar(pasta.getRoot(), "64444444444"), false);
        final Receipt recibo = new ControleReceitanet().abrirArquivo(arquivo, null);
        assertEquals("NOME DO ENVELOPE", recibo.getName());
        final StringBuffer mensagem = new StringBuffer();
        int[] r = AssinaturaTest.enviarRespondendo(new Callable() {
            public Object call() {
                return Integer.valueOf(new ControleReceitanet().enviarUnico(null, recibo, true, mensagem));
            }
        }, "exemplo");
        assertEquals(mensagem.toString(), 0, r[0]);
        assertEquals(2, r[1]);
        assertTrue(AssinaturaTest.recibo(arquivo).contains("Assinado digitalmente: sim"));
        AssinaturaTest.conferirEnviado(recibo, new File(pasta.getRoot(), "enviado.dec"));
    }

    /** O mapa de enviar(Map) para a declaração seguida de uma assinatura dela. */
    private Map mapa(String ni) throws Exception {
        File arquivo = DeclaracaoTeste.criar(pasta.newFolder(), ni);
        byte[] declaracao = Files.readAllBytes(arquivo.toPath());
        byte[] assinatura = assinar(declaracao);
        Files.write(arquivo.toPath(), assinatura, java.nio.file.StandardOpenOption.APPEND);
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
        mapa.put(Receitanet.HASH_ARQUIVO, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(arquivo.toPath())));
        mapa.put(Receitanet.DADOS_VALIDADOR, new byte[] { 1, 2, 3 });
        mapa.put(Receitanet.VERSAO_DESENVOLVIMENTO, Boolean.FALSE);
        mapa.put(Receitanet.CRITICA_PENDENCIA_UPLOAD, null);
        mapa.put(Receitanet.QUANTIDADE_ASSINATURAS, Integer.valueOf(1));
        mapa.put(Receitanet.LISTA_POSICOES_INICIO_ASSINATURAS, new long[] { declaracao.length });
        mapa.put(Receitanet.LISTA_POSICOES_FIM_ASSINATURAS, new long[] { arquivo.length() - 1 });
        mapa.put(Receitanet.TAMANHO_ARQUIVO_SEM_ASSINATURAS, Long.valueOf(declaracao.length));
        mapa.put(Receitanet.EXERCICIO_PA, "2024");
        mapa.put(Receitanet.EXERCICIO_ARQUIVO, "2023");
        mapa.put(Receitanet.VERSAO_PA, Integer.valueOf(1));
        mapa.put(Receitanet.IDENTIFICADOR_SISTEMA, "IRPF2024");
        mapa.put(Receitanet.CONTROLE_RFB, "4294967295");
        mapa.put("ext_origem", "teste");
        return mapa;
    }

    @Test
    public void enviarMapaMontaOEnvelopeEEnvia() throws Exception {
        Map mapa = mapa("71111111111");
        StringBuffer mensagem = new StringBuffer();
        assertEquals(mensagem.toString(), 0, new ControleReceitanet().enviar(mapa, false, mensagem));
        File arquivo = (File) mapa.get(Receitanet.ARQUIVO);
        assertTrue(AssinaturaTest.recibo(arquivo).contains("Assinado digitalmente: sim"));
        File enviado = new File(pasta.getRoot(), "enviado.dec");
        Receipt lido = AssinaturaTest.conferirEnviado(new EnvelopeDocument(mapa), enviado);
        assertEquals("teste", lido.getExtraData().get("origem"));
        assertEquals(4294967295L, lido.getControlNumber());

        // sem buffer, como a interface permite
        assertEquals(0, new ControleReceitanet().enviar(mapa("72222222222"), false, null));

        mensagem = new StringBuffer();
        Map assinar = mapa("73333333333");
        assertEquals(1, new ControleReceitanet().enviar(assinar, true, mensagem));
        assertTrue(mensagem.toString(), mensagem.toString().contains("enviarDeclaracao"));
        assertNull(AssinaturaTest.recibo((File) assinar.get(Receitanet.ARQUIVO)));
    }

    @Test
    public void mapaInvalidoERecusado() throws Exception {
        String acionamento = Mensagens.getString("erro.acionamento");
        String envelope = Mensagens.getString("msg.erro.envelope");
        String corrompido = Mensagens.getString("msg.erro.arquivo_invalido.arquivo_corrompido");
        Object[][] casos = {
            { Receitanet.INDICADOR_RETIFICADOR, "0", acionamento },
            { Receitanet.HASH_ARQUIVO, null, null },
            { Receitanet.CONTROLE_RFB, "abc", envelope },
            { Receitanet.CONTROLE_RFB, "4294967296", envelope },
            { Receitanet.LISTA_POSICOES_FIM_ASSINATURAS, new long[] { 1, 2 }, acionamento },
            // a assinatura lida um byte adiante não é uma assinatura
            { Receitanet.LISTA_POSICOES_INICIO_ASSINATURAS, null, Mensagens.getString("msg.erro.assinatura_invalida") },
            // o resumo informado não é o do arquivo
            { Receitanet.HASH_ARQUIVO, new byte[16], corrompido },
        };
        for (int i = 0; i < casos.length; i++) {
            Map mapa = mapa("8" + i + "000000000");
            if (casos[i][1] == null && Receitanet.HASH_ARQUIVO.equals(casos[i][0])) {
                mapa.remove(casos[i][0]);
                casos[i][2] = acionamento;
            } else if (casos[i][1] == null) {
                long[] inicio = (long[]) mapa.get(casos[i][0]);
                inicio[0]++;
            } else {
                mapa.put(casos[i][0], casos[i][1]);
            }
            StringBuffer mensagem = new StringBuffer();
            assertEquals(1, new ControleReceitanet().enviar(mapa, false, mensagem));
            assertTrue(i + ": " + mensagem, mensagem.toString().contains((String) casos[i][2]));
        }
        // um byte trocado no arquivo (a assinatura e o resumo são do original)
        Map mapa = mapa("89000000000");
        trocarByte((File) mapa.get(Receitanet.ARQUIVO), 140);
        StringBuffer mensagem = new StringBuffer();
        assertEquals(1, new ControleReceitanet().enviar(mapa, false, mensagem));
        assertTrue(mensagem.toString().contains(corrompido));
        // a assinatura de outro conteúdo
        mapa = mapa("89100000000");
        File arquivo = (File) mapa.get(Receitanet.ARQUIVO);
        byte[] bytes = Files.readAllBytes(arquivo.toPath());
        int tamanho = ((Long) mapa.get(Receitanet.TAMANHO_ARQUIVO_SEM_ASSINATURAS)).intValue();
        byte[] outra = assinar("outro".getBytes());
        System.arraycopy(outra, 0, bytes, tamanho, outra.length);
        Files.write(arquivo.toPath(), bytes);
        mapa.put(Receitanet.HASH_ARQUIVO, MessageDigest.getInstance("MD5").digest(bytes));
        mensagem = new StringBuffer();
        assertEquals(1, new ControleReceitanet().enviar(mapa, false, mensagem));
        assertTrue(mensagem.toString().contains(corrompido));
    }
}
