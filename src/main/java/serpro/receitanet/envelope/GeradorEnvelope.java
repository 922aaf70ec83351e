/*
 * Collects the envelope fields through setters and, in gerarEnvelope, encodes them into one
 * MessageCodec message under Envelope.CODIGO. It then appends the tail: the message length in four
 * big-endian bytes, followed by Envelope.MARCA. Setters only store values, so they can be called
 * in any order and more than once, with the last call winning. Signatures and extra data
 * accumulate in lists and are numbered from 1 when written. Encoding failures from MessageCodec
 * reach the caller as ExcecaoEnvelope.
 */
package serpro.receitanet.envelope;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import serpro.receitanet.ErroSped;
import serpro.receitanet.MessageCodec;
import serpro.receitanet.TipoNumeroInscricao;

/**
 * Monta o envelope que vai ao fim de um arquivo: a mensagem MessageCodec dos campos definidos,
 * seguida da cauda lida por Envelope.importar (tamanho da mensagem e marca). Campos não definidos
 * (null) não são escritos.
 */
public class GeradorEnvelope {

    private boolean desenvolvimento;
    private boolean certificavel;
    private int retificadora;
    private String sistema;
    private String exercicioPGD;
    private String exercicioArquivo;
    private int codigoTipoArquivo;
    private int versaoPGD;
    /**
     * Boxed so that null can mean the declaration has no competence; gerarEnvelope writes each of
     * the two competence fields only when it is non-null.
     */
    private Integer anoCompetencia;
    private Integer periodoCompetencia;
    private String uf;
    private byte[] hashArquivo;
    private String nome;
    private String ni;
    private int tipoNI;
    private byte[] areaReservada;
    /**
     * When null, the TAMANHO_ASSINADO field is left out of the message entirely, unlike
     * controleRFB, which is always written.
     */
    private Long tamanhoAssinado;
    private long controleRFB;
    private String pendenciaUpload;
    private String comentarioAssinatura;
    /**
     * Holds byte[] items in the order addAssinatura received them; item i is written under the
     * ASSINATURA name with suffix i + 1.
     */
    private List assinaturas = new ArrayList();
    /**
     * Kept parallel to valoresExtras: addExtra appends to both, so an index addresses one
     * name-value pair in the two lists.
     */
    private List nomesExtras = new ArrayList();
    private List valoresExtras = new ArrayList();

    public void setDesenvolvimento(boolean desenvolvimento) {
        this.desenvolvimento = desenvolvimento;
    }

    public void setCertificavel(boolean certificavel) {
        this.certificavel = certificavel;
    }

    public void setRetificadora(int retificadora) {
        this.retificadora = retificadora;
    }

    public void setSistema(String sistema) {
        this.sistema = sistema;
    }

    public void setExercicioPGD(String exercicioPGD) {
        this.exercicioPGD = exercicioPGD;
    }

    public void setExercicioArquivo(String exercicioArquivo) {
        this.exercicioArquivo = exercicioArquivo;
    }

    public void setCodigoTipoArquivo(int codigoTipoArquivo) {
        this.codigoTipoArquivo = codigoTipoArquivo;
    }

    public void setVersaoPGD(int versaoPGD) {
        this.versaoPGD = versaoPGD;
    }

    /** Ano (4 dígitos) e período da competência; null quando a declaração não a tem. */
    public void setCompetencia(Integer ano, Integer periodo) {
        this.anoCompetencia = ano;
        this.periodoCompetencia = periodo;
    }

    public void setUF(String uf) {
        this.uf = uf;
    }

    /** MD5 do conteúdo que precede o envelope. */
    public void setHashArquivo(byte[] hashArquivo) {
        this.hashArquivo = hashArquivo;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    /** @param codigoTipo código de TipoNumeroInscricao.getCodigo */
    public void setNI(String ni, int codigoTipo) {
        this.ni = ni;
        this.tipoNI = codigoTipo;
    }

    /** @param nomeTipo nome do tipo ("CPF", "CNPJ", "NIRF") */
    public void setNI(String ni, String nomeTipo) {
        // Converts the type name to its numeric code and then takes the same path as the
        // code-based overload, so only the code is stored.
        setNI(ni, TipoNumeroInscricao.porNome(nomeTipo).getCodigo());
    }

    /** Dados do validador. */
    public void setAreaReservada(byte[] areaReservada) {
        this.areaReservada = areaReservada;
    }

    /** Tamanho do conteúdo coberto pelas assinaturas. */
    public void setTamanhoAssinado(Long tamanhoAssinado) {
        this.tamanhoAssinado = tamanhoAssinado;
    }

    public void setControleRFB(long controleRFB) {
        this.controleRFB = controleRFB;
    }

    public void setPendenciaUpload(String pendenciaUpload) {
        this.pendenciaUpload = pendenciaUpload;
    }

    public void setComentarioAssinatura(String comentarioAssinatura) {
        this.comentarioAssinatura = comentarioAssinatura;
    }

    public void addAssinatura(byte[] assinatura) {
        assinaturas.add(assinatura);
    }

    /** @param nome nome do dado adicional, sem o prefixo ext_ */
    public void addExtra(String nome, String valor) {
        nomesExtras.add(nome);
        valoresExtras.add(valor);
    }

    /**
     * @return a mensagem dos campos seguida da cauda
     * @throws ExcecaoEnvelope se um campo não cabe na mensagem
     */
    public byte[] gerarEnvelope() throws ExcecaoEnvelope {
        MessageCodec codec = new MessageCodec();
        byte[] mensagem;
        try {
            codec.setCode(Envelope.CODIGO);
            // Booleans are written as one-byte numbers, 1 for true and 0 for false.
            codec.addLong(Envelope.DESENVOLVIMENTO, desenvolvimento ? 1 : 0, 1);
            codec.addLong(Envelope.CERTIFICAVEL, certificavel ? 1 : 0, 1);
            codec.addLong(Envelope.RETIFICADOR, retificadora, 4);
            codec.addString(Envelope.SISTEMA, sistema);
            codec.addString(Envelope.EXERCICIO_PA, exercicioPGD);
            codec.addString(Envelope.EXERCICIO_ARQUIVO, exercicioArquivo);
            codec.addLong(Envelope.CODIGO_TIPO_ARQUIVO, codigoTipoArquivo, 4);
            codec.addLong(Envelope.VERSAO_PA, versaoPGD, 4);
            // Year and period are checked separately, so setting only one of them writes only that
            // field.
            if (anoCompetencia != null)
                codec.addLong(Envelope.ANO_COMPETENCIA, anoCompetencia.intValue(), 4);
            if (periodoCompetencia != null)
                codec.addLong(Envelope.PERIODO_COMPETENCIA, periodoCompetencia.intValue(), 4);
            codec.addString(Envelope.UF, uf);
            codec.addBytes(Envelope.HASH_ARQUIVO, hashArquivo);
            codec.addString(Envelope.NOME, nome);
            codec.addString(Envelope.NI, ni);
            codec.addLong(Envelope.TIPO_NI, tipoNI, 4);
            codec.addBytes(Envelope.DADOS_VALIDADOR, areaReservada);
            if (tamanhoAssinado != null)
                codec.addLong(Envelope.TAMANHO_ASSINADO, tamanhoAssinado.longValue(), 8);
            codec.addLong(Envelope.CONTROLE_RFB, controleRFB, 8);
            codec.addString(Envelope.PENDENCIA_UPLOAD, pendenciaUpload);
            codec.addString(Envelope.COMENTARIO_ASSINATURA, comentarioAssinatura);
            // The count goes before the numbered fields it describes. With two signatures the
            // value 2 is written, then suffixes 1 and 2.
            codec.addLong(Envelope.QTD_ASSINATURAS, assinaturas.size(), 4);
            for (int i = 0; i < assinaturas.size(); i++)
                codec.addBytes(Envelope.ASSINATURA + (i + 1), (byte[]) assinaturas.get(i));
            codec.addLong(Envelope.QTD_EXTRAS, nomesExtras.size(), 4);
            // Names and values are written in pairs with the same suffix, so extra number 3 is
            // EXTRA_NOME and EXTRA_VALOR with suffix 3.
            for (int i = 0; i < nomesExtras.size(); i++) {
                codec.addString(Envelope.EXTRA_NOME + (i + 1), (String) nomesExtras.get(i));
                codec.addString(Envelope.EXTRA_VALOR + (i + 1), (String) valoresExtras.get(i));
            }
            // The message is complete only here; a field that is too long surfaces as ErroSped and
            // is rethrown below with its cause kept.
            mensagem = codec.toBytes();
        } catch (ErroSped e) {
            // MessageCodec recusa campos de 64502 bytes ou mais.
            throw new ExcecaoEnvelope("Campo grande demais para o envelope.", e);
        }
        // The initial capacity is the message size plus Envelope.TAMANHO_CAUDA, which avoids
        // growing the buffer while the tail is written.
        ByteArrayOutputStream saida = new ByteArrayOutputStream(mensagem.length + Envelope.TAMANHO_CAUDA);
        saida.write(mensagem, 0, mensagem.length);
        // write(int) keeps only the low 8 bits of its argument, so these four calls store the
        // length most significant byte first. For example, a 300-byte message gives 00 00 01 2C.
        saida.write(mensagem.length >>> 24);
        saida.write(mensagem.length >>> 16);
        saida.write(mensagem.length >>> 8);
        saida.write(mensagem.length);
        // The mark comes after the length, which makes it the last bytes of the envelope.
        saida.write(Envelope.MARCA, 0, Envelope.MARCA.length);
        return saida.toByteArray();
    }
}
