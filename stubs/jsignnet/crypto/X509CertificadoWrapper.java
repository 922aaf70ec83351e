/*
 * Stand-in for the signing library's class X509CertificadoWrapper: a certificate with its chain
 * and, for one read from a PKCS#12 file, the means to sign with its private key.
 */
package jsignnet.crypto;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import jsignnet.aplicacao.Hash;
import jsignnet.erro.JSignException;

/**
 * Certificado X.509 e sua cadeia; quando vem de um arquivo PKCS#12, assina com a chave privada.
 *
 * Formato da assinatura gerada (DataOutputStream), lido por ValidadorAssinatura:
 * int MAGICO, UTF nome do algoritmo de hashing, int quantidade de certificados, e para cada um
 * (o do signatário primeiro) int tamanho e bytes DER; int tamanho e bytes da assinatura RSA
 * (PKCS#1 v1.5) do DigestInfo do digest.
 */
public final class X509CertificadoWrapper {

    /** Início de toda assinatura ("ASS1"). */
    public static final int MAGICO = 0x41535331;

    private X509Certificate[] cadeia;

    /** Arquivo PKCS#12 com a chave privada, ou {@code null} para um certificado só confiável. */
    private final File arquivo;

    private final String alias;

    private boolean reutilizarSenha;

    /** Última senha com que a chave foi aberta. */
    private char[] senhaUsada;

    /** Certificado confiável, sem chave privada. */
    public X509CertificadoWrapper(X509Certificate[] cadeia) {
        this(cadeia, null, null);
    }

    /**
     * Certificado de uma entrada de chave de um arquivo PKCS#12. A cadeia pode vir vazia, quando o
     * arquivo só a revela com a senha: ela é lida ao assinar.
     */
    public X509CertificadoWrapper(X509Certificate[] cadeia, File arquivo, String alias) {
        this.cadeia = cadeia;
        this.arquivo = arquivo;
        this.alias = alias;
    }

    /**
     * @return A cadeia, o certificado do titular primeiro.
     */
    public X509Certificate[] getCadeiaCertificados() {
        return (X509Certificate[]) cadeia.clone();
    }

    /**
     * @param reutilizar Se {@code true}, uma assinatura sem senha usa a última senha aceita.
     */
    public void setReutilizarSenha(boolean reutilizar) {
        this.reutilizarSenha = reutilizar;
    }

    /**
     * Assina o digest com a chave privada do certificado.
     *
     * @param algoritmo Algoritmo com que o digest foi calculado.
     * @param digest Digest a assinar.
     * @param senha Senha da chave, ou {@code null} para reutilizar a última ou pedi-la.
     * @param pedirSenha Se {@code true}, pede a senha num diálogo quando não há nenhuma.
     * @param incluirCadeia Se {@code true}, a assinatura leva a cadeia inteira; senão só o
     *            certificado do titular.
     * @param janela Janela-pai do diálogo de senha, ou {@code null}.
     * @return A assinatura, ou {@code null} se o usuário cancelar o pedido de senha.
     */
    public byte[] assinar(Hash algoritmo, byte[] digest, char[] senha, boolean pedirSenha,
            boolean incluirCadeia, Window janela) throws JSignException {
        if (arquivo == null) {
            throw new JSignException("O certificado não tem chave privada para assinar.");
        }

        char[] s = senha;
        if (s == null && reutilizarSenha) {
            s = senhaUsada;
        }
        if (s == null) {
            if (!pedirSenha) {
                throw new JSignException("Senha do certificado não informada.");
            }
            s = pedirSenha(janela);
            if (s == null) {
                return null;
            }
        }

        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(arquivo);
            try {
                ks.load(in, s);
            } finally {
                in.close();
            }
            Key chave = ks.getKey(alias, s);
            Certificate[] certs = ks.getCertificateChain(alias);
            if (!(chave instanceof PrivateKey) || certs == null || certs.length == 0) {
                throw new JSignException("O arquivo " + arquivo.getName() + " não tem a chave "
                        + alias + ".");
            }
            cadeia = new X509Certificate[certs.length];
            System.arraycopy(certs, 0, cadeia, 0, certs.length);
            senhaUsada = (char[]) s.clone();

            Signature rsa = Signature.getInstance("NONEwithRSA");
            rsa.initSign((PrivateKey) chave);
            rsa.update(algoritmo.codificarDigestInfo(digest));
            byte[] valor = rsa.sign();

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream saida = new DataOutputStream(bytes);
            saida.writeInt(MAGICO);
            saida.writeUTF(algoritmo.getNome());
            int quantidade = incluirCadeia ? cadeia.length : 1;
            saida.writeInt(quantidade);
            for (int i = 0; i < quantidade; i++) {
                byte[] der = cadeia[i].getEncoded();
                saida.writeInt(der.length);
                saida.write(der);
            }
            saida.writeInt(valor.length);
            saida.write(valor);
            saida.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new JSignException("Senha do certificado incorreta.", e);
            }
            throw new JSignException("Erro ao ler o arquivo de certificado " + arquivo.getName()
                    + ".", e);
        } catch (UnrecoverableKeyException e) {
            throw new JSignException("Senha do certificado incorreta.", e);
        } catch (GeneralSecurityException e) {
            throw new JSignException("Erro ao assinar com o certificado.", e);
        }
    }

    /**
     * @return A senha digitada, ou {@code null} se o usuário cancelar.
     */
    private char[] pedirSenha(Window janela) {
        final JPasswordField campo = new JPasswordField(20);
        Object[] conteudo = new Object[] {
            new JLabel("Senha do certificado (" + arquivo.getName() + "):"), campo };
        Object[] opcoes = new Object[] { "OK", "Cancelar" };
        JOptionPane painel = new JOptionPane(conteudo, JOptionPane.PLAIN_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION, null, opcoes, opcoes[0]);
        JDialog dialogo = painel.createDialog(janela, "Senha do certificado");
        // O campo recebe o foco, para que a senha seja digitada direto.
        dialogo.addWindowFocusListener(new WindowAdapter() {
            public void windowGainedFocus(WindowEvent e) {
                campo.requestFocusInWindow();
            }
        });
        dialogo.setVisible(true);
        dialogo.dispose();
        return opcoes[0].equals(painel.getValue()) ? campo.getPassword() : null;
    }
}
