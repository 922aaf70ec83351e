package serpro.receitanet;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;

/**
 * Arquivo a ser transmitido: declaração, declaração com envelope ou arquivo do SPED.
 */
public abstract class Receipt {

    /** Recibo devolvido pelo servidor, ou nulo enquanto não houver. */
    private ReceiptFile reciboArquivo;

    public abstract File getArquivo();

    public abstract Window getJanela();

    public abstract String getNi();

    public abstract TipoNumeroInscricao getNiType();

    public abstract String getUF();

    public abstract String getName();

    public abstract String getSystem();

    public abstract boolean isDevelopment();

    public abstract boolean isCertifiable();

    public abstract void sign(AssinadorDigital assinador);

    public abstract Signature[] getSignatures();

    public abstract int getSignatureCount();

    public abstract boolean hasSignatures();

    public abstract InputStream openStream();

    public abstract long getTotalLength();

    public abstract long getEnvelopeStart();

    public abstract long getControlNumber();

    public abstract String getExercise();

    public abstract String getFileExercise();

    public abstract Integer getFileTypeCode();

    public abstract Integer getCompetenceYear();

    public abstract Integer getPeriodCompetence();

    public abstract int getRectifier();

    public abstract Long getSignedLength();

    public abstract Integer getVersion();

    public abstract byte[] getValidatorData();

    public abstract byte[] getDadosValidadorChave();

    public abstract String getComment();

    public abstract Map getExtraData();

    public abstract byte[] getFileHash();

    public abstract void verifyIntegrity();

    public abstract void finalizeEnvelope();

    /**
     * Confere o mapa do chamador com a tabela de tipos: toda chave da tabela deve estar presente
     * e um valor não nulo deve ser do tipo da tabela.
     */
    protected static void verifyFields(Map dados, Map tabela) {
        // The loop runs over the table, not over dados, so extra keys in dados are accepted.
        for (Iterator i = tabela.entrySet().iterator(); i.hasNext();) {
            Map.Entry tipo = (Map.Entry) i.next();
            Object valor = dados.get(tipo.getKey());
            // containsKey tells a missing key (rejected) from a key present with null (accepted).
            if (!dados.containsKey(tipo.getKey())
                    || (valor != null && !((Class) tipo.getValue()).isInstance(valor))) {
                // The detail names the first key that fails, in the table's iteration order.
                throw new ErroAcionamento("erro.acionamento").withDetail((String) tipo.getKey());
            }
        }
    }

    public String getPendingUploadNote() {
        return null;
    }

    public String getSistemaDNF() {
        return null;
    }

    /**
     * Arquivos do SPED não são principais: não têm nome nem sistema.
     */
    public boolean isPrincipal() {
        return true;
    }

    /**
     * Rótulo da linha do nome do contribuinte.
     */
    public String getLabel() {
        return Mensagens.getString("texto.identificacao.rotulo.nome");
    }

    /**
     * Resumo MD5 de todo o fluxo que é transmitido.
     */
    public byte[] calcularResumo() {
        // A new stream is opened on each call and closed in finally; a close failure is only
        // logged, so it never replaces the digest or the original error.
        InputStream fluxo = openStream();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] bloco = new byte[8192];
            int lidos;
            while ((lidos = fluxo.read(bloco)) != -1) {
                md5.update(bloco, 0, lidos);
            }
            return md5.digest();
        } catch (NoSuchAlgorithmException e) {
            // Java SE platforms are required to provide MD5, so this branch is reached only on a
            // platform without it.
            throw new ErroSistema("erro.imp.falta_algoritmo.md5");
        } catch (IOException e) {
            throw new FileReadException(e);
        } finally {
            try {
                fluxo.close();
            } catch (IOException e) {
                ControleReceitanet.LOGGER.info("Um arquivo não pôde ser fechado.");
            }
        }
    }

    public String getServer() {
        return Mensagens.getString("transmissao.servidor");
    }

    public int getPort() {
        // The port comes from the message bundle; a non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(Mensagens.getString("transmissao.servidor.porta"));
    }

    /**
     * Bloqueado quando o nível da máquina Java é menor que o mínimo configurado.
     */
    public boolean isBloqueioJava() {
        // Same rule: controle.java.nivel_minimo must parse as an int.
        return JavaVersion.getJavaVersionLevel()
            < Integer.parseInt(Mensagens.getString("controle.java.nivel_minimo"));
    }

    public final void setReceiptFile(ReceiptFile recibo) {
        this.reciboArquivo = recibo;
    }

    public final ReceiptFile getReceiptFile() {
        return this.reciboArquivo;
    }

    /**
     * Nome do arquivo da declaração com a extensão do recibo.
     */
    public String getReceiptFileName() {
        String nome = getArquivo().getName();
        // lastIndexOf replaces only the last extension: "a.b.dec" keeps "a.b". A name without a
        // dot is kept whole.
        int ponto = nome.lastIndexOf('.');
        if (ponto != -1) {
            nome = nome.substring(0, ponto);
        }
        return nome + '.' + Mensagens.getString("extensao.arquivos.recibo");
    }
}
