package serpro.receitanet.util;

import java.io.UnsupportedEncodingException;

/**
 * Conversões entre bytes, números e textos, como trafegam na rede e nos arquivos.
 * Os textos são sempre ISO-8859-1.
 */
public final class Conversoes {

	private static final String CODIFICACAO = "ISO-8859-1";

	private static final char[] DIGITOS_HEXA = "0123456789abcdef".toCharArray();

	/**
	 * Converte um long em 8 bytes, o mais significativo primeiro (big-endian).
	 * Por exemplo, 300 gera 00 00 00 00 00 00 01 2C.
	 */
	public static byte[] bytesFromLong(long valor) {
		byte[] bytes = new byte[8];
		for (int i = 7; i >= 0; i--) {
			// The cast keeps the low 8 bits and the unsigned shift brings the next byte down.
			// Filling from the last index puts the most significant byte first.
			bytes[i] = (byte) valor;
			valor >>>= 8;
		}
		return bytes;
	}

	/**
	 * Lê um número sem sinal de tamanho bytes a partir de inicio, o mais significativo primeiro
	 * (big-endian). Com tamanho 8 o resultado pode ser negativo.
	 */
	public static long longFromBytes(byte[] dados, int inicio, int tamanho) {
		long valor = 0;
		for (int i = inicio; i < inicio + tamanho; i++) {
			// The & 0xFF undoes sign extension, so byte 0x80 adds 128, not -128. With tamanho
			// above 8, the earliest bytes are shifted out of the long.
			valor = (valor << 8) | (dados[i] & 0xFF);
		}
		return valor;
	}

	/**
	 * Converte um texto em bytes ISO-8859-1.
	 */
	public static byte[] bytesFromString(String texto) {
		try {
			return texto.getBytes(CODIFICACAO);
		} catch (UnsupportedEncodingException e) {
			// ISO-8859-1 existe em toda máquina virtual
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lê tamanho bytes a partir de inicio como texto ISO-8859-1.
	 */
	public static String stringFromBytes(byte[] dados, int inicio, int tamanho) {
		try {
			return new String(dados, inicio, tamanho, CODIFICACAO);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Escreve os bytes em hexadecimal, dois dígitos minúsculos por byte e sem separador;
	 * por exemplo {0x00, 0x1A} gera "001a".
	 */
	public static String hexStringFromBytes(byte[] dados) {
		StringBuffer buffer = new StringBuffer(dados.length * 2);
		for (int i = 0; i < dados.length; i++) {
			// >> on a byte extends the sign, hence the mask. For 0xAB this gives 'a', then 'b'.
			buffer.append(DIGITOS_HEXA[(dados[i] >> 4) & 0x0F]);
			buffer.append(DIGITOS_HEXA[dados[i] & 0x0F]);
		}
		return buffer.toString();
	}

	private Conversoes() {
		throw new UnsupportedOperationException("Nao instanciar.");
	}
}
