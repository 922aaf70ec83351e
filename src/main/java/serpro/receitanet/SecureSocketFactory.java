/*
 * Builds TLS sockets layered over an existing plain socket, trusting only what
 * LocalCertificateTrustManager accepts. getCertificateFile finds the keystore that manager reads:
 * first under "src", then at the relative resource path, and otherwise by copying the classpath
 * resource to a temporary file. It is also called on every server check, so the lookup repeats per
 * handshake.
 */
package serpro.receitanet;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.Security;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import serpro.receitanet.util.Misc;

public class SecureSocketFactory
{
    private static TrustManager trustManager = new LocalCertificateTrustManager();

    public static File getCertificateFile()
    {
        // Relative paths resolve against the working directory.
        File file = new File("src", "serpro/receitanet/recursos/cacerts");

        if (!file.exists())
        {
            file = new File("serpro/receitanet/recursos/cacerts");
        }

        if (!file.exists())
        {
            try
            {
                // A new temporary file is made on each call that reaches here, and each is deleted
                // only when the JVM exits.
                file = File.createTempFile(Misc.gerarStringAleatoria(5), "");
                file.deleteOnExit();

                InputStream inCert = SecureSocketFactory.class.getClassLoader().getResourceAsStream("serpro/receitanet/recursos/cacerts");

                if (null == inCert)
                {
                    // A missing classpath resource is a runtime ErroInterno, not an IOException.
                    throw new ErroInterno("Certificado do servidor não pode ser conferido.");
                }

                Misc.copy(inCert, file);
            }
            catch (IOException e)
            {
                // IOException from creating or copying passes up unwrapped.
                throw rethrow(e);
            }
        }
        return file;
    }

    private SecureSocketFactory()
    {
        throw new UnsupportedOperationException("Nao instanciar.");
    }

    public static SSLSocket createSslSocket(Socket rawSocket)
    {
        try
        {
            Security.addProvider(new Provider());

            // Only the local trust manager is given, so the default trust store plays no part.
            TrustManager[] managers = new TrustManager[] { trustManager };

            SSLContext context = SSLContext.getInstance("TLS");

            // A null key manager means no client certificate is offered; a null SecureRandom lets
            // the platform pick one.
            context.init(null, managers, null);

            SSLSocketFactory sslSocketFactory = context.getSocketFactory();

            //create an SSL socket from the normal socket
            SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(rawSocket,
                                                                            rawSocket.getLocalAddress()
                                                                                     .getHostName(),
                                                                            rawSocket.getLocalPort(), true);

            return sslSocket;
        }
        catch (Throwable erro)
        {
            // Any failure, including the checked NoSuchAlgorithmException and
            // KeyManagementException, leaves unwrapped.
            throw rethrow(erro);
        }
    }

    /**
     * Relança a exceção sem envolvê-la, mesmo quando verificada.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
