/*
 * Stand-in for the signing library's class Hash: the hashing algorithms a signature can use, and
 * the digest of a stream with progress and cancellation.
 */
package jsignnet.aplicacao;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Algoritmo de hashing de uma assinatura.
 */
public final class Hash {

    public static final Hash SHA1 = new Hash("SHA-1", new byte[] { 0x2B, 0x0E, 0x03, 0x02, 0x1A });

    public static final Hash MD5 = new Hash("MD5",
            new byte[] { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x02, 0x05 });

    /** Nome do algoritmo para MessageDigest. */
    private final String nome;

    /** Identificador (OID) do algoritmo, já codificado em DER, sem etiqueta e tamanho. */
    private final byte[] oid;

    private Hash(String nome, byte[] oid) {
        this.nome = nome;
        this.oid = oid;
    }

    /**
     * @return O algoritmo com esse nome, ou {@code null} se não houver.
     */
    static Hash porNome(String nome) {
        if (SHA1.nome.equals(nome)) {
            return SHA1;
        }
        if (MD5.nome.equals(nome)) {
            return MD5;
        }
        return null;
    }

    public String getNome() {
        return nome;
    }

    /**
     * Calcula o digest de todo o fluxo, informando o progresso em bytes lidos. O fluxo não é
     * fechado.
     *
     * @return O digest, ou {@code null} se o controle indicar cancelamento.
     */
    public byte[] geraDigest(InputStream entrada, ControleProgresso controle)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(nome);
        byte[] buffer = new byte[8192];
        long lidos = 0;

        controle.setCancelavel(true);
        controle.setMinimo(0);
        controle.setMaximo(entrada.available());
        controle.setProgresso(0);

        int n;
        while ((n = entrada.read(buffer)) != -1) {
            if (controle.foiCancelado()) {
                return null;
            }
            md.update(buffer, 0, n);
            lidos += n;
            controle.valorMudou(lidos);
        }
        controle.tarefaTerminou();

        return controle.foiCancelado() ? null : md.digest();
    }

    /**
     * Codifica o digest como DigestInfo (PKCS#1): é o que a assinatura RSA cifra.
     */
    public byte[] codificarDigestInfo(byte[] digest) {
        byte[] info = new byte[10 + oid.length + digest.length];
        int i = 0;
        info[i++] = 0x30;
        info[i++] = (byte) (info.length - 2);
        info[i++] = 0x30;
        info[i++] = (byte) (oid.length + 4);
        info[i++] = 0x06;
        info[i++] = (byte) oid.length;
        System.arraycopy(oid, 0, info, i, oid.length);
        i += oid.length;
        info[i++] = 0x05;
        info[i++] = 0x00;
        info[i++] = 0x04;
        info[i++] = (byte) digest.length;
        System.arraycopy(digest, 0, info, i, digest.length);
        return info;
    }

    public String toString() {
        return nome;
    }
}
