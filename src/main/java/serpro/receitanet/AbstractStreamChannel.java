/*
 * Base for a channel that exchanges length-prefixed messages over a fixed input and output stream.
 * Subclasses implement readMessage and writeMessage, using readLength and writeShort for a
 * two-byte big-endian length and getBuffer for one scratch array, allocated on first use and then
 * reused by every call.
 */
package serpro.receitanet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class AbstractStreamChannel
{
	private final InputStream input;
	private final OutputStream output;
	private byte[] buffer = null;

	AbstractStreamChannel(final InputStream input, final OutputStream output)
	{
		this.input = input;
		this.output = output;
	}

	final byte[] getBuffer()
	{
		if (buffer == null)
		{
			buffer = new byte[64768];
		}

		return buffer;
	}

	final InputStream getInput()
	{
		return input;
	}

	final OutputStream getOutput()
	{
		return output;
	}

	abstract byte[] readMessage() throws IOException;

	final int readLength() throws IOException
	{
		int primeiro = input.read();
		int segundo = input.read();

		if ((primeiro == -1) || (segundo == -1))
		{
			// The stream is closed before the EOFException, so a dropped connection leaves no open
			// input behind.
			input.close();
			throw new EOFException("A conexão caiu.");
		}

		// High byte first: 0x01 then 0x2C gives 256 + 44 = 300.
		return (primeiro << 8) + segundo;
	}

	abstract void writeMessage(byte code, byte[] content);

	static void writeShort(final int valor, final byte[] buffer, final int offset)
	{
		// Only the low 16 bits of valor are stored; 300 becomes 0x01, 0x2C, the inverse of
		// readLength.
		buffer[offset] = (byte) (valor >> 8); // HI
		buffer[offset + 1] = (byte) valor; // LO
	}
}
