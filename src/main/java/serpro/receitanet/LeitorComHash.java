package serpro.receitanet;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Proxy a ler arquivo de declaracao. Calcula md5 dos bytes lidos.
 * 
 */
public final class LeitorComHash extends InputStream {

	// InputStream original.
	InputStream origem;

	// Nome do arquivo de origem.
	String nomeArquivo;

	// Estado de leitura.
	private EstadoLeitura estado;

	// Número de controle lido do cabeçalho do arquivo.
	long numeroControle;

	// MD5 final, disponível ao fim da leitura.
	private byte[] digest;

	// MD5 sendo gerado.
	private MessageDigest md5;

	/**
	 * Cria o proxy sobre o stream de origem.
	 * 
	 * @param origem
	 *            o stream original
	 * @param nomeArquivo
	 *            nome do arquivo a ser lido
	 * @param tamanhoHeader
	 *            posição do número de controle no cabeçalho, repassada ao estado inicial
	 */
	public LeitorComHash(InputStream origem, String nomeArquivo, int tamanhoHeader) {
		// The name must have at least 12 characters or a ValidationException is thrown.
		if (null == origem)
			throw new NullPointerException();
		if (null == nomeArquivo)
			throw new NullPointerException();
		if (nomeArquivo.length() < 12)
			throw new ValidationException("msg.erro.arquivo_invalido.nome_invalido").withDetail(nomeArquivo);
		// MD5 is required; its absence is an internal error.
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new ErroInterno("erro.imp.falta_algoritmo.md5");
		}
		this.origem = origem;
		this.nomeArquivo = nomeArquivo;
		// Estado inicial de leitura.
		estado = new HeaderState(this, tamanhoHeader);
	}

	@Override
	public final int read() throws IOException {
		// Avanca automaticamente, conforme o necessario.
		this.estado = this.estado.proximo();
		// proximo runs before ler so the state can move on between bytes.
		int ret = estado.ler();
		// Enquanto houver valores, atualiza o MD5.
		if (ret != -1) {
			// Bytes are added to the hash only as read; bytes skipped through other paths are not
			// hashed.
			md5.update((byte) ret);
		} else {
			// Grava o digest a partir de uma cópia do MessageDigest.
			digest = copiaMd5().digest();
		}
		return ret;
	}

	@Override
	public final int available() {
		return estado.disponiveis();
	}

	/**
	 * Fechamento deste InputStream: fecha-se o InputStream de origem, uma vez que
	 * este é apenas um proxy.
	 */
	@Override
	public final void close() {
		try {
			origem.close();
		} catch (Throwable e) {
			// Rethrows the checked IOException without declaring it, since close overrides without
			// throws.
			rethrow(e);
		}
	}

	/**
	 * @return o MD5 dos bytes lidos, ou null se a leitura não terminou
	 */
	public final byte[] getDigest() {
		// Null until read has returned -1.
		return digest;
	}

	/**
	 * Gera copia MD5.
	 * 
	 * @return copia do digest
	 */
	public final MessageDigest copiaMd5() {
		try {
			return (MessageDigest) md5.clone();
		} catch (CloneNotSupportedException e) {
			throw new ErroInterno(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
}
