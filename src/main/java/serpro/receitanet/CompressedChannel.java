package serpro.receitanet;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Canal 1: quadros com o conteúdo comprimido. Cada quadro é
 * [1][tamanho do conteúdo comprimido, 2 bytes][tag][conteúdo comprimido], e o conteúdo de cada
 * quadro é um fluxo zlib (Deflater/Inflater) completo e independente dos demais.
 */
final class CompressedChannel extends AbstractStreamChannel {

	/**
	 * Both are reused and reset before each frame, so every frame is an independent zlib stream
	 * with no state from the previous one.
	 */
	private final Deflater compressor = new Deflater();

	private final Inflater descompressor = new Inflater();

	CompressedChannel(final InputStream is, final OutputStream os) {
		super(is, os);
	}

	/**
	 * Lê o restante de um quadro (o byte do canal já foi lido) e devolve [tag][conteúdo
	 * descomprimido].
	 */
	@Override
	final byte[] readMessage() throws IOException {
		// The length counts only the compressed bytes, not the tag byte that follows it.
		final int size = readLength();
		final int tag = this.getInput().read();
		if (tag == -1) {
			throw new EOFException("A conexão caiu.");
		}
		final byte[] comprimido = new byte[size];
		int read;
		// read may return fewer bytes than asked, so the loop runs until the frame is full; a
		// negative result means the stream ended mid-frame.
		for (int pos = 0; pos < size; pos += read) {
			if ((read = this.getInput().read(comprimido, pos, size - pos)) < 0) {
				throw new EOFException("Impossivel ler do socket.");
			}
		}

		final ByteArrayOutputStream saida = new ByteArrayOutputStream();
		saida.write(tag);
		this.descompressor.reset();
		this.descompressor.setInput(comprimido);
		final byte[] buffer = this.getBuffer();
		try {
			while (!this.descompressor.finished()) {
				final int n = this.descompressor.inflate(buffer);
				// Sem saída e sem fim do fluxo: os dados comprimidos acabaram antes da hora.
				if (n == 0 && !this.descompressor.finished()
						&& (this.descompressor.needsInput() || this.descompressor.needsDictionary())) {
					throw new IOException("Pacote comprimido incompleto.");
				}
				saida.write(buffer, 0, n);
			}
		} catch (final DataFormatException e) {
			// initCause keeps the zlib error as the cause; the cast is needed because initCause
			// returns Throwable.
			throw (IOException) new IOException("Pacote comprimido inválido.").initCause(e);
		}
		return saida.toByteArray();
	}

	@Override
	final void writeMessage(final byte tag, final byte[] content) {
		try {
			// quadro: [1][tamanho comprimido (2 bytes)][tag][conteúdo comprimido]
			final byte[] buffer = this.getBuffer();
			this.compressor.reset();
			if (content != null) {
				this.compressor.setInput(content);
			}
			// finish is called before deflate so the stream gets its end marker; a null content
			// still produces a frame holding an empty zlib stream.
			this.compressor.finish();
			int tamanho = 0;
			while (!this.compressor.finished()) {
				// The compressed content must fit in the shared buffer after the 4 header bytes.
				if (4 + tamanho == buffer.length) {
					throw new ErroInterno("Pacote comprimido excede o tamanho máximo.");
				}
				tamanho += this.compressor.deflate(buffer, 4 + tamanho, buffer.length - 4 - tamanho);
			}
			buffer[0] = 1;
			writeShort(tamanho, buffer, 1);
			buffer[3] = tag;
			this.getOutput().write(buffer, 0, tamanho + 4);
		} catch (final Throwable e) {
			// Checked exceptions such as IOException leave unchanged from a method that declares
			// none.
			throw sneakyThrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

}
