/*
 * An ErroReceitanet subtype whose constructors only forward their arguments to the superclass.
 */
package serpro.receitanet;

public final class ErroGenerico extends ErroReceitanet {

	public ErroGenerico() {
		super();
	}
	
	public ErroGenerico(String mensagem) {
		super(mensagem);
	}
	public ErroGenerico(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
