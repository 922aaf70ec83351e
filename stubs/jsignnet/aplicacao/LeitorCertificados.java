/*
 * Stand-in for the signing library's class LeitorCertificados: reads certificates from key store
 * files.
 */
package jsignnet.aplicacao;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.erro.JSignException;

/**
 * Leitura de certificados de arquivos de chaves.
 */
public final class LeitorCertificados {

    LeitorCertificados() {
    }

    /**
     * Lê as entradas de certificado confiável de um arquivo JKS.
     *
     * @param arquivo Arquivo JKS.
     * @param senha Senha do arquivo.
     * @return Mapa do alias de cada entrada confiável para o seu X509CertificadoWrapper.
     * @throws IOException Se o arquivo não puder ser lido ou a senha estiver errada.
     * @throws JSignException Se o conteúdo do arquivo não for um JKS válido.
     */
    public Map getCertificadosConfiaveisJKS(File arquivo, char[] senha)
            throws IOException, JSignException {
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            InputStream in = new FileInputStream(arquivo);
            try {
                ks.load(in, senha);
            } finally {
                in.close();
            }

            Map certificados = new HashMap();
            for (Enumeration aliases = ks.aliases(); aliases.hasMoreElements();) {
                String alias = (String) aliases.nextElement();
                if (ks.isCertificateEntry(alias)) {
                    Certificate certificado = ks.getCertificate(alias);
                    if (certificado instanceof X509Certificate) {
                        certificados.put(alias, new X509CertificadoWrapper(
                                new X509Certificate[] { (X509Certificate) certificado }));
                    }
                }
            }
            return certificados;
        } catch (GeneralSecurityException e) {
            throw new JSignException("Erro ao ler os certificados de " + arquivo + ".", e);
        }
    }
}
