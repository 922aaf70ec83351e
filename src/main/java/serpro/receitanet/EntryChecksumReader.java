/*
 * Reading state that passes on a run of header records from the source while adding each
 * non-trailer header and its extra bytes to a CRC32. At the trailer, the decimal number in its
 * last ten bytes must equal the CRC value and the source must then be at end of stream; otherwise
 * a corruption error is thrown. proximo returns this, so the state never changes.
 */
package serpro.receitanet;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

final class EntryChecksumReader implements EstadoLeitura {
	
	private LeitorComHash leitor;
	private InputStream in;
	private HeaderReader reader;
	private CRC32 crc;

	public EntryChecksumReader(final LeitorComHash leitor, final CRC32 crc) {
		this.leitor = leitor;
		this.in = this.leitor.origem;
		this.crc = crc;
	}

	@Override
	public final int ler() throws IOException {
		// Hands on one byte per call; the CRC check runs when the trailer is reached.
		return this.readEntryData();
	}

	private int readEntryData() throws IOException {
		// Null means a new header must be parsed; a non-trailer header is checksummed before any
		// of its bytes are returned.
		if (this.reader==null) {
			this.reader = new HeaderReader(this.in);
			if (this.reader.isTrailer()) { //no último header, confere a assinatura (10 últimos bytes) com o CRC calculado
				final long assinaturaCalculada = this.crc.getValue();
				final byte[] assinatura10bytes = new byte[10];
				for (int i = this.reader.getHeader().length - 10; i < this.reader.getHeader().length; i++) {
					assinatura10bytes[i - (this.reader.getHeader().length-10)] = this.reader.getHeader()[i];
				}
				if (assinaturaCalculada != Long.parseLong(new String(assinatura10bytes))) {
					throw new CorruptedEntryException("msg.erro.arquivo_invalido.arquivo_corrompido");
				}
			}
			else {
				this.crc.update(this.reader.getHeader());
				this.crc.update(this.reader.getExtraBytes());
			}
		}
		if (!this.reader.isFinished()) {
			return this.reader.read();
		}
		if (this.reader.isTrailer()) {
			if (this.in.read() != -1) {
				throw new ValidationException(
						"msg.erro.arquivo_invalido.arquivo_corrompido");
			}
			return -1;
		}
		else {
			// The header is used up: drop it and recurse to parse the next one.
			this.reader = null;
			return this.readEntryData();
		}
	}

	@Override
	public final EstadoLeitura proximo() {
		return this;
	}

	@Override
	public final int disponiveis() {
		if (this.reader == null) {
			return 0;
		}
		return this.reader.available();
	}

}
