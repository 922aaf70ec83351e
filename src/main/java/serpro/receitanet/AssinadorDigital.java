package serpro.receitanet;

import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

import jsignnet.aplicacao.Hash;
import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.erro.JSignException;
import jsignnet.gui.DialogoCertificados;

import serpro.receitanet.gui.HelpAction;
import serpro.receitanet.gui.UiHelper;
import serpro.receitanet.util.Imagem;

/**
 * Classe para o gerenciamento de tarefas de assinaturas digitais.
 */
public final class AssinadorDigital {

    /**
     * Janela-pai da qual as mensagens serão exibidas.
     */
    private Window janela;

    /**
     * Certificado definido por padrão.
     */
    private X509CertificadoWrapper certificado;

    /**
     * Senha do certificado digital padrão.
     */
    private char[] senha;

    /**
     * Inicializa o assinador digital, de acordo com o uso de uma janela (para a qual os diálogos serão exibidos) ou não.
     *
     * @param janela Janela para exibição dos diálogos, se houver.
     */
    public AssinadorDigital(final Window janela) {
        // Only JDialog, JFrame or null are accepted, because assinar needs one of those owner
        // types to open the certificate dialog.
        if (janela != null && !JDialog.class.isInstance(janela)
                && !JFrame.class.isInstance(janela)) {
            throw new IllegalArgumentException();
        }

        this.janela = janela;
    }

    /**
     * Calcula o digest (hash) do arquivo e o assina.
     *
     * @param stream Fluxo de entrada do arquivo utilizado para gerar o digest.
     * @param algoritmoAssinatura Algoritmo de hashing a ser utilizado.
     * @return Digest do arquivo assinado, ou nulo se nenhum certificado for escolhido.
     */
    public final byte[] calcularDigest(final InputStream stream, final Hash algoritmoAssinatura) {
        // Checked before a monitor is created so no dialog is shown for an invalid call.
        if (algoritmoAssinatura == null) {
            throw new IllegalArgumentException("Algoritmo de hashing inv\u00e1lido:" + algoritmoAssinatura);
        }

        final ProgressMonitor monitor = ProgressMonitor.createWithTitle(
            this.janela, "Assinando o arquivo");

        final byte[] digest;
        try {
            monitor.setMessage("Preparando para assinar...");
            // Started before hashing so the user can cancel during long reads.
            monitor.start();

            digest =
                algoritmoAssinatura.geraDigest(stream, monitor);

            // Cancellation is checked after the digest is fully computed; a cancelled run never
            // reaches signing.
            if (monitor.foiCancelado()) {
                throw new ErroCancelamento("cancelamento.processamento");
            }
        } catch (final IOException e) {
            throw new ErroAssinatura(e).withDetail("Erro ao ler arquivo durante assinatura.");
        } catch (final NoSuchAlgorithmException e) {
            throw new ErroSistema("erro.imp.falta_algoritmo");
        } finally {
            // Runs on every path, including cancellation and read errors, so the progress dialog
            // never stays open.
            monitor.close();
        }

        return assinar(digest, algoritmoAssinatura);
    }

    /**
     * Assina o conteúdo digest (hash) com o certificado padrão ou com o escolhido pelo usuário.
     *
     * @param digest Digest a ser assinado.
     * @param algoritmoAssinatura Algoritmo de hashing que será utilizado.
     * @return Digest assinado, ou nulo se nenhum certificado for escolhido.
     */
    public final byte[] assinar(final byte[] digest, final Hash algoritmoAssinatura) {
        if (algoritmoAssinatura == null) {
            throw new IllegalArgumentException("Algoritmo de hashing inv\u00e1lido:" + algoritmoAssinatura);
        }

        try {
            // A preset certificate skips the selection dialog and signs with its stored password.
            if (this.certificado != null) {
                return assinarComCertificado(algoritmoAssinatura, digest, this.senha, this.certificado);
            }

            X509CertificadoWrapper certificadoSelecionado = null;

            // This branch is never taken here, since a non-null certificate already returned
            // above.
            if (this.certificado != null) {
                certificadoSelecionado = this.certificado;
            } else if (JDialog.class.isInstance(this.janela)) {
                final DialogoCertificados escolhedor = new DialogoCertificados((JDialog) this.janela);
                escolhedor.setAjuda(new HelpAction("ajuda.jsignnet.url"),
                        Imagem.criar("serpro/receitanet/recursos/ajuda.png"));
                escolhedor.setLogger(ControleReceitanet.LOGGER);
                escolhedor.setLogotipo(new JLabel(Imagem.criar("serpro/receitanet/recursos/receitanet-logo.png")));
                escolhedor.setBotaoOk(
                    "Assinar com o certificado selecionado", 'A');

                escolhedor.setConfigurador(ConfigPaths.getConfigDir());
                UiHelper.centerWindow(escolhedor);
                escolhedor.setVisible(true);
                certificadoSelecionado = escolhedor.getCertificadoSelecionado();
            } else if (this.janela != null && !JFrame.class.isInstance(this.janela)) {
                certificadoSelecionado = null;
            } else {
                final DialogoCertificados escolhedor = new DialogoCertificados((JFrame) this.janela);
                escolhedor.setAjuda(new HelpAction("ajuda.jsignnet.url"),
                        Imagem.criar("serpro/receitanet/recursos/ajuda.png"));
                escolhedor.setLogger(ControleReceitanet.LOGGER);
                escolhedor.setLogotipo(new JLabel(Imagem.criar("serpro/receitanet/recursos/receitanet-logo.png")));
                escolhedor.setBotaoOk(
                    "Assinar com o certificado selecionado", 'A');

                escolhedor.setConfigurador(ConfigPaths.getConfigDir());
                UiHelper.centerWindow(escolhedor);
                escolhedor.setVisible(true);
                certificadoSelecionado = escolhedor.getCertificadoSelecionado();
            }

            if (certificadoSelecionado != null) {
                // A certificate chosen interactively is used with a null password.
                return assinarComCertificado(algoritmoAssinatura, digest, null, certificadoSelecionado);
            }

            // Null means the user closed the dialog without choosing a certificate.
            return null;
        } catch (final JSignException e) {
            throw new ErroAssinatura(e);
        }
    }

    /**
     * Define o certificado padrão e a senha do mesmo.
     *
     * @param cert Certificado padrão.
     * @param password Senha do certificado padrão.
     */
    public final void setCertificado(final X509CertificadoWrapper cert, final char[] password) {
        this.certificado = cert;
        this.senha = password;
    }

    /**
     * Assina o digest com um certificado utilizando uma senha ou não.
     *
     * @param algoritmoAssinatura Algoritmo de hashing.
     * @param digest Digest a ser assinado.
     * @param password Senha do certificado.
     * @param chosenCert Certificado a ser utilizado.
     * @return Assinatura gerada.
     */
    private byte[] assinarComCertificado(final Hash algoritmoAssinatura,
            final byte[] digest, final char[] password,  final X509CertificadoWrapper chosenCert) throws JSignException {
        // The certificate used is recorded globally before signing, whether or not signing
        // succeeds.
        CertificateHolder.setCertificate(chosenCert);

        return chosenCert.assinar(algoritmoAssinatura, digest, password, true, true, this.janela);
    }
}
