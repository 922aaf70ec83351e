/*
 * Moves uncompressed frames over the channel's streams. readMessage reads the length through
 * readLength, then the tag, and returns the tag followed by the content in one array; writeMessage
 * assembles a frame in the shared buffer and writes it with one call.
 */
package serpro.receitanet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Frames without compression. Outgoing frames are [0][length, 2 bytes][tag][content].
 */
final class PlainFrameTransport extends AbstractStreamChannel {

	PlainFrameTransport(final InputStream is, final OutputStream os) {
		super(is, os);
	}

	@Override
	final byte[] readMessage() throws IOException {
		final int size = readLength();
		final int tag = this.getInput().read();
		final byte[] msg = new byte[size + 1];
		msg[0] = (byte)tag;
		int read;
		// read can deliver fewer bytes than asked, so this loops until size content bytes follow
		// the tag at index 0; end of stream before that raises EOFException.
		for (int pos = 0; pos < size; pos += read) {
			if ((read = this.getInput().read(msg, pos + 1, size - pos)) < 0) {
				throw new EOFException("Impossivel ler do socket.");
			}
		}
		return msg;
	}

	@Override
	final void writeMessage(final byte tag, final byte[] content) {
		try {
			// quadro: [0][tamanho (2 bytes)][tag][conteúdo]
			final byte[] buffer = this.getBuffer();
			buffer[0] = 0;
			writeShort(content.length, buffer, 1);
			buffer[3] = tag;
			System.arraycopy(content, 0, buffer, 4, content.length);
			this.getOutput().write(buffer, 0, content.length + 4);
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

}
