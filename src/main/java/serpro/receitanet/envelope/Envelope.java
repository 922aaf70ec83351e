package serpro.receitanet.envelope;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import serpro.receitanet.MessageCodec;

/**
 * Envelope lido do fim de um arquivo (ou de um envelope gerado por GeradorEnvelope).
 * Formato: uma mensagem MessageCodec com os campos, seguida da cauda: o tamanho da mensagem
 * (4 bytes, big-endian) e a marca MARCA.
 */
public class Envelope {

    static final byte CODIGO = (byte) 'E';
    /**
     * ISO-8859-1 gives one byte per character, so MARCA is 15 bytes and TAMANHO_CAUDA is 19.
     */
    static final byte[] MARCA = "#ENVELOPE-RNET#".getBytes(StandardCharsets.ISO_8859_1);
    static final int TAMANHO_CAUDA = 4 + MARCA.length;

    // Nomes dos campos (no máximo 31 caracteres).
    static final String DESENVOLVIMENTO = "desenvolvimento";
    static final String CERTIFICAVEL = "certificavel";
    static final String RETIFICADOR = "retificador";
    static final String SISTEMA = "sistema";
    static final String EXERCICIO_PA = "exerciciopa";
    static final String EXERCICIO_ARQUIVO = "exercicioarquivo";
    static final String CODIGO_TIPO_ARQUIVO = "codigotipoarquivo";
    static final String VERSAO_PA = "versaopa";
    static final String ANO_COMPETENCIA = "anocompetencia";
    static final String PERIODO_COMPETENCIA = "periodocompetencia";
    static final String UF = "uf";
    static final String HASH_ARQUIVO = "hasharquivo";
    static final String NOME = "nome";
    static final String ROTULO_NOME = "rotulonome";
    static final String NI = "ni";
    static final String TIPO_NI = "tiponi";
    static final String DADOS_VALIDADOR = "dadosvalidador";
    static final String TAMANHO_ASSINADO = "tamanhoassinado";
    static final String CONTROLE_RFB = "controlerfb";
    static final String PENDENCIA_UPLOAD = "pendenciaupload";
    static final String COMENTARIO_ASSINATURA = "comentarioassinatura";
    static final String QTD_ASSINATURAS = "qtdassinaturas";
    static final String ASSINATURA = "assinatura"; // seguido do número, a partir de 1
    static final String QTD_EXTRAS = "qtdextras";
    static final String EXTRA_NOME = "ext_nome"; // seguido do número, a partir de 1
    static final String EXTRA_VALOR = "ext_valor";

    // Tipos de MessageCodec.parse.
    private static final int TEXTO = 0;
    private static final int BINARIO = 1;
    private static final int NUMERO = 2;
    private static final int LOGICO = 6;

    /**
     * Empty until an import succeeds, so before that the getters return null, 0 or false.
     */
    private Map campos = new HashMap();
    private long posicaoEnvelope;

    /**
     * Procura o envelope no fim do arquivo.
     *
     * @return false se o arquivo não termina com a marca de envelope
     * @throws ExcecaoEnvelope se há marca mas o envelope está corrompido
     */
    public boolean importar(File arquivo) throws IOException, ExcecaoEnvelope {
        RandomAccessFile raf = new RandomAccessFile(arquivo, "r");
        try {
            long tamanhoArquivo = raf.length();
            // A file shorter than the tail cannot carry an envelope; that is reported as false,
            // not as an error.
            if (tamanhoArquivo < TAMANHO_CAUDA)
                return false;
            byte[] cauda = new byte[TAMANHO_CAUDA];
            raf.seek(tamanhoArquivo - TAMANHO_CAUDA);
            raf.readFully(cauda);
            // The limit is the space before the tail, so a declared size that would start before
            // byte 0 is rejected.
            int tamanho = lerCauda(cauda, 0, tamanhoArquivo - TAMANHO_CAUDA);
            if (tamanho < 0)
                return false;
            // Example: a 1000-byte file has its tail at 981; a size of 200 puts the message at
            // 781.
            long posicao = tamanhoArquivo - TAMANHO_CAUDA - tamanho;
            byte[] mensagem = new byte[tamanho];
            raf.seek(posicao);
            raf.readFully(mensagem);
            ler(mensagem);
            // Set only after ler succeeds, so a failed import leaves the earlier position.
            posicaoEnvelope = posicao;
            return true;
        } finally {
            raf.close();
        }
    }

    /**
     * Lê um envelope gerado (os bytes terminam com a cauda).
     *
     * @return false se os bytes não terminam com a marca de envelope
     */
    public boolean importar(byte[] envelope) throws ExcecaoEnvelope {
        if (envelope.length < TAMANHO_CAUDA)
            return false;
        int inicioCauda = envelope.length - TAMANHO_CAUDA;
        // Same layout as the file: the message sits right before the tail.
        int tamanho = lerCauda(envelope, inicioCauda, inicioCauda);
        if (tamanho < 0)
            return false;
        byte[] mensagem = new byte[tamanho];
        System.arraycopy(envelope, inicioCauda - tamanho, mensagem, 0, tamanho);
        ler(mensagem);
        posicaoEnvelope = inicioCauda - tamanho;
        return true;
    }

    /**
     * @return o tamanho da mensagem que precede a cauda, ou -1 se não há marca
     */
    private static int lerCauda(byte[] b, int inicio, long disponivel) throws ExcecaoEnvelope {
        for (int i = 0; i < MARCA.length; i++) {
            // The mark is checked before the size, so bytes without it yield -1 and their size is
            // never read.
            if (b[inicio + 4 + i] != MARCA[i])
                return -1;
        }
        // Big-endian; a set top bit gives a negative value, which the check below rejects.
        int tamanho = ((b[inicio] & 0xFF) << 24) | ((b[inicio + 1] & 0xFF) << 16)
                | ((b[inicio + 2] & 0xFF) << 8) | (b[inicio + 3] & 0xFF);
        // Zero is rejected too, so ler always gets at least the code byte.
        if (tamanho < 1 || tamanho > disponivel)
            throw new ExcecaoEnvelope("Tamanho de envelope inválido: " + tamanho);
        return tamanho;
    }

    private void ler(byte[] mensagem) throws ExcecaoEnvelope {
        if (mensagem[0] != CODIGO)
            throw new ExcecaoEnvelope("Código de envelope inválido: " + mensagem[0]);
        MessageCodec codec = new MessageCodec();
        String[] textos = { SISTEMA, EXERCICIO_PA, EXERCICIO_ARQUIVO, UF, NOME, ROTULO_NOME, NI,
                PENDENCIA_UPLOAD, COMENTARIO_ASSINATURA };
        String[] binarios = { HASH_ARQUIVO, DADOS_VALIDADOR };
        String[] numeros = { RETIFICADOR, CODIGO_TIPO_ARQUIVO, VERSAO_PA, ANO_COMPETENCIA,
                PERIODO_COMPETENCIA, TIPO_NI, TAMANHO_ASSINADO, CONTROLE_RFB, QTD_ASSINATURAS,
                QTD_EXTRAS };
        for (int i = 0; i < textos.length; i++)
            codec.registerType(textos[i], TEXTO);
        for (int i = 0; i < binarios.length; i++)
            codec.registerType(binarios[i], BINARIO);
        for (int i = 0; i < numeros.length; i++)
            codec.registerType(numeros[i], NUMERO);
        codec.registerType(DESENVOLVIMENTO, LOGICO);
        codec.registerType(CERTIFICAVEL, LOGICO);
        try {
            // As quantidades dizem quais campos numerados existem: segunda leitura com eles.
            campos = codec.parse(mensagem);
            for (int i = 1; i <= (int) numero(QTD_ASSINATURAS); i++)
                codec.registerType(ASSINATURA + i, BINARIO);
            for (int i = 1; i <= (int) numero(QTD_EXTRAS); i++) {
                codec.registerType(EXTRA_NOME + i, TEXTO);
                codec.registerType(EXTRA_VALOR + i, TEXTO);
            }
            campos = codec.parse(mensagem);
        } catch (IndexOutOfBoundsException e) {
            throw new ExcecaoEnvelope("Envelope corrompido.", e);
        }
    }

    private Object valor(String campo) {
        // Names are upper-cased for lookup, so the parsed map must hold upper-case keys.
        return campos.get(campo.toUpperCase());
    }

    private long numero(String campo) {
        Long valor = (Long) valor(campo);
        // A missing number reads as 0.
        return valor == null ? 0 : valor.longValue();
    }

    private boolean logico(String campo) {
        Boolean valor = (Boolean) valor(campo);
        // A missing flag reads as false.
        return valor != null && valor.booleanValue();
    }

    /** Posição do início do envelope no arquivo (ou nos bytes) importado. */
    public long getPosicaoEnvelope() {
        return posicaoEnvelope;
    }

    public boolean eVersaoDesenvolvimento() {
        return logico(DESENVOLVIMENTO);
    }

    public boolean eCertificavel() {
        return logico(CERTIFICAVEL);
    }

    public int getRetificador() {
        return (int) numero(RETIFICADOR);
    }

    public String getSistema() {
        return (String) valor(SISTEMA);
    }

    public String getExercicioPA() {
        return (String) valor(EXERCICIO_PA);
    }

    public String getExercicioArquivo() {
        return (String) valor(EXERCICIO_ARQUIVO);
    }

    public int getCodigoTipoArquivo() {
        return (int) numero(CODIGO_TIPO_ARQUIVO);
    }

    public int getVersaoPA() {
        return (int) numero(VERSAO_PA);
    }

    /** 0 quando a declaração não tem competência. */
    public int getAnoCompetencia() {
        return (int) numero(ANO_COMPETENCIA);
    }

    /** 0 quando a declaração não tem competência. */
    public int getPeriodoCompetencia() {
        return (int) numero(PERIODO_COMPETENCIA);
    }

    public String getUF() {
        return (String) valor(UF);
    }

    public byte[] getHashArquivo() {
        return (byte[]) valor(HASH_ARQUIVO);
    }

    public String getNome() {
        return (String) valor(NOME);
    }

    /** Rótulo do nome do contribuinte; null quando o envelope não o traz. */
    public String getRotuloNome() {
        return (String) valor(ROTULO_NOME);
    }

    public String getNI() {
        return (String) valor(NI);
    }

    /** Código do tipo de NI (TipoNumeroInscricao.getCodigo). */
    public int getTipoNI() {
        return (int) numero(TIPO_NI);
    }

    public byte[] getDadosValidador() {
        return (byte[]) valor(DADOS_VALIDADOR);
    }

    public long getTamanhoAssinado() {
        return numero(TAMANHO_ASSINADO);
    }

    public long getControleRFB() {
        return numero(CONTROLE_RFB);
    }

    public String getCriticaPendenciaUpload() {
        return (String) valor(PENDENCIA_UPLOAD);
    }

    public String getComentarioAssinatura() {
        return (String) valor(COMENTARIO_ASSINATURA);
    }

    /** Conteúdo das assinaturas, na ordem em que foram acrescentadas. */
    public byte[][] getAssinaturas() {
        // The size comes from the count; a missing assinaturaN leaves null in its slot.
        byte[][] assinaturas = new byte[(int) numero(QTD_ASSINATURAS)][];
        for (int i = 0; i < assinaturas.length; i++)
            assinaturas[i] = (byte[]) valor(ASSINATURA + (i + 1));
        return assinaturas;
    }

    /** Dados adicionais (nome sem o prefixo ext_ para valor); vazio quando não há. */
    public Map getDadosExtras() {
        Map extras = new HashMap();
        for (int i = 1; i <= (int) numero(QTD_EXTRAS); i++)
            extras.put(valor(EXTRA_NOME + i), valor(EXTRA_VALOR + i));
        return extras;
    }
}
