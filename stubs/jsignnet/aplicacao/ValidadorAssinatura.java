/*
 * Stand-in for the signing library's class ValidadorAssinatura: reads a signature made by
 * X509CertificadoWrapper.assinar and checks it against a digest.
 */
package jsignnet.aplicacao;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.erro.ErroAoLerAssinatura;
import jsignnet.erro.JSignException;

/**
 * Validação de assinaturas (formato descrito em X509CertificadoWrapper).
 */
public final class ValidadorAssinatura {

    ValidadorAssinatura() {
    }

    /**
     * @return O algoritmo de hashing com que a assinatura foi feita.
     * @throws ErroAoLerAssinatura Se os bytes não forem uma assinatura.
     */
    public Hash getAlgoritmoAssinatura(byte[] assinatura) {
        return ler(assinatura).algoritmo;
    }

    /**
     * Confere a assinatura com a chave pública do certificado que ela leva.
     *
     * @param assinatura Bytes da assinatura.
     * @param digest Digest do conteúdo assinado, calculado com o algoritmo da assinatura.
     * @return {@code true} se a assinatura é desse digest.
     * @throws ErroAoLerAssinatura Se os bytes não forem uma assinatura.
     * @throws JSignException Se a verificação não puder ser feita.
     */
    public boolean verificar(byte[] assinatura, byte[] digest) throws JSignException {
        Lida lida = ler(assinatura);
        try {
            Signature rsa = Signature.getInstance("NONEwithRSA");
            rsa.initVerify(lida.certificado.getPublicKey());
            rsa.update(lida.algoritmo.codificarDigestInfo(digest));
            return rsa.verify(lida.valor);
        } catch (GeneralSecurityException e) {
            throw new JSignException("Erro ao verificar a assinatura.", e);
        }
    }

    /** Partes de uma assinatura. */
    private static final class Lida {
        Hash algoritmo;
        X509Certificate certificado;
        byte[] valor;
    }

    private static Lida ler(byte[] assinatura) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(assinatura));
            if (in.readInt() != X509CertificadoWrapper.MAGICO) {
                throw new ErroAoLerAssinatura("Os bytes não são de uma assinatura.");
            }
            Lida lida = new Lida();
            String nome = in.readUTF();
            lida.algoritmo = Hash.porNome(nome);
            if (lida.algoritmo == null) {
                throw new ErroAoLerAssinatura("Algoritmo de hashing desconhecido: " + nome);
            }
            int quantidade = in.readInt();
            if (quantidade < 1) {
                throw new ErroAoLerAssinatura("A assinatura não tem o certificado do signatário.");
            }
            CertificateFactory fabrica = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < quantidade; i++) {
                byte[] der = lerBloco(in);
                if (i == 0) {
                    lida.certificado = (X509Certificate) fabrica
                            .generateCertificate(new ByteArrayInputStream(der));
                }
            }
            lida.valor = lerBloco(in);
            if (in.available() > 0) {
                throw new ErroAoLerAssinatura("Há bytes além do fim da assinatura.");
            }
            return lida;
        } catch (IOException e) {
            throw new ErroAoLerAssinatura("Assinatura incompleta.", e);
        } catch (GeneralSecurityException e) {
            throw new ErroAoLerAssinatura("Certificado da assinatura ilegível.", e);
        }
    }

    private static byte[] lerBloco(DataInputStream in) throws IOException {
        int tamanho = in.readInt();
        if (tamanho < 0 || tamanho > in.available()) {
            throw new ErroAoLerAssinatura("Tamanho inválido na assinatura: " + tamanho);
        }
        byte[] bloco = new byte[tamanho];
        in.readFully(bloco);
        return bloco;
    }
}
