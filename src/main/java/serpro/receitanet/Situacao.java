/*
 * Holds three shared instances, listed in VALORES, whose isAtivo reports the ativo field,
 * initialised to true.
 */
package serpro.receitanet;

final class Situacao {

	private static Situacao UM = new Situacao(1, true);
	private static Situacao DOIS = new Situacao(2, true);
	private static Situacao ZERO = new Situacao(0, true);

	public static final Situacao[] VALORES = new Situacao[] {UM, DOIS, ZERO};
	
	/**
	 * Set only by its initialiser.
	 */
	private boolean ativo = true;
	
	private Situacao(int codigo, boolean ativo) {
	}

	public final boolean isAtivo() {
		return ativo;
	}

}
