/*
 * Trust manager that accepts the server only if its chain holds the one certificate kept in the
 * local JKS keystore. checkServerTrusted loads that keystore from
 * SecureSocketFactory.getCertificateFile through JSignNet on each call, compares the certificates
 * the server presents, and fails the handshake with CertificateException otherwise. Client checks
 * do nothing, and no accepted issuers are listed.
 */
package serpro.receitanet;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.net.ssl.X509TrustManager;

import jsignnet.aplicacao.JSignNet;
import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.erro.JSignException;

/**
 * Confirmar que o servidor é correto informando seu certificado digital local.
 */
final class LocalCertificateTrustManager implements X509TrustManager
{
	@Override
	public final void checkClientTrusted(final X509Certificate[] xcs, final String authType)
	{
	}

	@Override
	public final void checkServerTrusted(final X509Certificate[] xcs, final String authType)
	{
		try
		{
			Map certificados;

			try
			{
				File arquivoDeCertificados = SecureSocketFactory.getCertificateFile();

				certificados = JSignNet.getLeitorCertificados()
									   .getCertificadosConfiaveisJKS(arquivoDeCertificados,
																	 Mensagens.getString("keystore.senha")
																			  .toCharArray());

				// The keystore must hold exactly one entry, since the loop below reads only the
				// first value.
				if ((certificados.size() > 1) || (certificados.size() < 1))
				{
					throw new CertificateException("Certificado local corrompido.");
				}
			}
			catch (IOException e)
			{
				Logger.getLogger("serpro.receitanet").info("Erro ao ler certificado local." + e);
				throw new CertificateException("Certificado local corrompido ou indisponível.");
			}
			catch (JSignException e)
			{
				Logger.getLogger("serpro.receitanet").info("Erro ao ler certificado local." + e);
				throw new CertificateException("Certificado local corrompido ou indisponível.");
			}

			// Any certificate in the presented chain may match; the first match returns and
			// accepts the server.
			for (int i = 0; i < xcs.length; i++)
			{
				X509Certificate x509Certificate = xcs[i];

				Iterator it = certificados.values().iterator();
				X509CertificadoWrapper cer = (X509CertificadoWrapper) it.next();
				X509Certificate localCertificate = cer.getCadeiaCertificados()[0];


				if (localCertificate.equals(x509Certificate))
				{
					return;
				}
			}

			// Also reached with an empty chain.
			throw new CertificateException("Servidor não foi reconhecido.");
		}
		catch (Throwable erro)
		{
			// CertificateException and any runtime error pass up unwrapped.
			throw rethrow(erro);
		}
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers()
	{
		return new X509Certificate[] {   };
	}

	/**
	 * Relança a exceção sem envolvê-la, mesmo quando verificada.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
