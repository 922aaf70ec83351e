package serpro.receitanet.util;

/**
 * Um padrão de texto (sintaxe de String.format) preparado para ser preenchido depois.
 */
public final class Format {

	private final String padrao;

	public Format(String padrao) {
		this.padrao = padrao;
	}

	/**
	 * Preenche o padrão com os argumentos; "Tipo %d" com 3 gera "Tipo 3".
	 */
	public String format(Object... argumentos) {
		// String.format throws IllegalFormatException when the pattern and the arguments do not
		// match.
		return String.format(padrao, argumentos);
	}
}
