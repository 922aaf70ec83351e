/*
 * Parses the header record at the start of a file and exposes its fields, each read as text at a
 * fixed byte offset. The file is open only during the constructor; afterwards every getter works
 * on the header bytes kept in data. isValid checks that numeric fields hold only digits or spaces
 * and that key fields are not blank, and several getters turn unparsable text into a corruption
 * error.
 */
package serpro.receitanet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import serpro.receitanet.util.Conversoes;

final class ReceiptFileRecord implements ReceiptRecord {

	private byte[] data;

	ReceiptFileRecord(final File arquivo) throws IOException {
		BufferedInputStream stream = null;
		HeaderReader header;
		try {
			stream = new BufferedInputStream(new FileInputStream(arquivo));
			header = new HeaderReader(stream);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
		// At least 115 header bytes are required, so the fixed offsets used below, the highest
		// being 111, lie inside it.
		if (header.getHeaderLength() < getRecordLength()+14) {
			throw new VerificationException("msg.erro.arquivo_invalido.arquivo_corrompido");
		}
		this.data = header.getHeader();
	}

	@Override
	public final long getControlNumber() {
		try {
			return Long.parseLong(Conversoes.stringFromBytes(data, 101, 10));
		} catch (NumberFormatException e) {
			throw new VerificationException("msg.erro.arquivo_invalido.arquivo_corrompido");
		}
	}

	@Override
	public final String getExercise() {
		final String s = Conversoes.stringFromBytes(data, 8, 4).trim();
		if (s.length() == 0) {
			return null;
		}
		return s;
	}

	@Override
	public final boolean isValid() {
		// Pairs are {offset, length}; each byte there must be an ASCII digit, codes 48 to 57, or a
		// space, code 32.
		final int[][] ranges = new int[][] { new int[] { 8, 4 }, new int[] { 12, 4 }, new int[] { 16, 4 }, new int[] { 20, 1 }, new int[] { 35, 1 }, new int[] { 101, 10 }, new int[] { 21, 14 } };
		for (int i = 0; i < ranges.length; i++) {
			for (int k = ranges[i][0]; k < ranges[i][0] + ranges[i][1]; k++) {
				final int byteInt = data[k] & 0xFF;
				if ((byteInt < 48 || byteInt > 57) && byteInt != 32) {
					return false;
				}
			}
		}
		// A field made wholly of spaces fails, e.g. fourteen spaces at offset 21; the fields at 8
		// and 20 may be blank, while the one at 0 must not be, though it may hold any characters.
		final int[][] othersRanges = new int[][] { new int[] { 12, 4 }, new int[] { 16, 4 }, new int[] { 35, 1 }, new int[] { 101, 10 }, new int[] { 0, 8 }, new int[] { 21, 14 } };
		for (int i = 0; i < othersRanges.length; i++) {
			boolean allSpaces = true;
			for (int k = othersRanges[i][0]; k < othersRanges[i][0] + othersRanges[i][1]; k++) {
				final int byteInt = data[k] & 0xFF;
				if (byteInt != 32) {
					allSpaces = false;
					break;
				}
			}
			if (allSpaces) {
				return false;
			}
		}
		return true;
	}

	private boolean isBlankRange(int i, final int length) {
		for (int j = i; j < i + length; j++) {
			final int byteInt = this.data[j] & 0xFF;
			if (byteInt != 32) {
				return false;
			}
		}
		return true;
	}

	@Override
	public final boolean isDevelopment() {
		// Any non-space byte among the last three of the header marks a development file.
		if (isBlankRange(data.length - 3, 3)) {
			return false;
		}
		return true;
	}

	@Override
	public final boolean isCertifiable() {
		// Byte 49 is the character '1'; any other value means not certifiable.
		if (data[111] == 49) {
			return true;
		}
		return false;
	}

	@Override
	public final TipoNumeroInscricao getTaxIdType() {
		final String tipoStr = Conversoes.stringFromBytes(this.data, 35, 1);
		// Only digits 1 to 3 map to a type; another digit reaches the default branch, while a
		// non-digit makes parseInt throw NumberFormatException.
		final int tipo = Integer.parseInt(tipoStr);
		String tipoSigla = null;
		switch (tipo) {
		case 1:
			tipoSigla = "CPF";
			break;
		case 2:
			tipoSigla = "CNPJ";
			break;
		case 3:
			tipoSigla = "NIRF";
			break;
		default:
			throw new VerificationException("msg.erro.arquivo_invalido.arquivo_corrompido").withDetail("Código de tipo de NI inválido:" + tipo);
		}
		return TipoNumeroInscricao.porNome(tipoSigla);
	}

	@Override
	public final String getTaxId() {
		return Conversoes.stringFromBytes(this.data, 21, 14).trim();
	}

	@Override
	public final Integer getFileTypeCode() {
		try {
			return Integer.valueOf(Conversoes.stringFromBytes(data, 16, 4));
		} catch (NumberFormatException e) {
			throw new VerificationException("msg.erro.arquivo_invalido.arquivo_corrompido");
		}
	}

	@Override
	public final byte[] getPayload() {
		// The length is data.length minus 114 but the copy starts at 111, so the last 3 bytes (the
		// development mark checked in isDevelopment) are left out.
		final byte[] payload = new byte[Math.max(data.length - 114, 0)];
		// Math.max gives an empty payload rather than a negative array size when data is shorter
		// than 114 bytes.
		System.arraycopy(this.data, 111, payload, 0, payload.length);
		return payload;
	}

	@Override
	public final int getRectifier() {
		// Subtracting '0' turns the digit into its value, e.g. '2' gives 2; bytes below '0' are
		// rejected.
		final int mjr = (data[20] & 0xFF) - 48;
		if (mjr < 0) {
			throw new VerificationException("msg.erro.arquivo_invalido.arquivo_corrompido");
		}
		return mjr;
	}

	@Override
	public final String getUF() {
		return Conversoes.stringFromBytes(this.data, 99, 2);
	}

	@Override
	public final Integer getVersion() {
		try {
			return Integer.valueOf(Conversoes.stringFromBytes(data, 36, 3));
		} catch (NumberFormatException e) {
			throw new VerificationException("msg.erro.arquivo_invalido.arquivo_corrompido");
		}
	}

	@Override
	public final String getFileExercise() {
		final String s = Conversoes.stringFromBytes(this.data, 12, 4);
		if (s.length() == 0) {
			return null;
		}
		return s;
	}

	@Override
	public final String getName() {
		// Sixty bytes from offset 39, not trimmed, so padding spaces stay.
		return Conversoes.stringFromBytes(this.data, 39, 60);
	}

	@Override
	public final String getSystem() {
		return Conversoes.stringFromBytes(this.data, 0, 8).trim();
	}

	@Override
	public final Integer getPeriodCompetence() {
		return new Integer(0);
	}

	@Override
	public final Integer getCompetenceYear() {
		return new Integer(0);
	}

	@Override
	public final int getRecordLength() {
		return 101;
	}
}
