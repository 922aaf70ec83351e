package serpro.receitanet.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lê apenas os primeiros bytes de um fluxo: depois do tamanho indicado, informa fim de arquivo.
 */
public final class PrefixInputStream extends FilterInputStream {

	/** Bytes que ainda podem ser lidos. */
	private long restante;

	public PrefixInputStream(InputStream fluxo, long tamanho) {
		super(fluxo);
		// A zero or negative size behaves as an empty stream.
		this.restante = tamanho;
	}

	@Override
	public int read() throws IOException {
		if (restante <= 0) {
			return -1;
		}
		int lido = in.read();
		if (lido != -1) {
			restante--;
		}
		return lido;
	}

	@Override
	public int read(byte[] buffer, int inicio, int tamanho) throws IOException {
		// A zero-length read returns 0 even after the limit, as the InputStream contract asks.
		if (tamanho == 0) {
			return 0;
		}
		if (restante <= 0) {
			return -1;
		}
		// The cast cannot overflow, because the minimum is at most tamanho, which is an int.
		int lidos = in.read(buffer, inicio, (int) Math.min(tamanho, restante));
		if (lidos > 0) {
			restante -= lidos;
		}
		return lidos;
	}

	@Override
	public long skip(long n) throws IOException {
		// restante goes down only by what the wrapped stream really skipped.
		long pulados = in.skip(Math.min(n, restante));
		if (pulados > 0) {
			restante -= pulados;
		}
		return pulados;
	}

	@Override
	public int available() throws IOException {
		// A caller is never told more bytes are available than the prefix allows.
		return (int) Math.min(in.available(), restante);
	}

	/** Marcação não suportada: a contagem do prefixo não seria restaurada. */
	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public synchronized void mark(int limite) {
	}

	@Override
	public synchronized void reset() throws IOException {
		throw new IOException("mark/reset não suportado");
	}
}
