/*
 * Keeps one certificate wrapper in a static field shared by every caller; getCertificate returns
 * null until setCertificate stores one.
 */
package serpro.receitanet;

import jsignnet.crypto.X509CertificadoWrapper;

public final class CertificateHolder {

	private static X509CertificadoWrapper certificate;

	public static X509CertificadoWrapper getCertificate() {
		return certificate;
	}

	public static void setCertificate(final X509CertificadoWrapper x509Certificado) {
		certificate = x509Certificado;
	}
}
