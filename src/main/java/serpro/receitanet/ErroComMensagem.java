/*
 * An ErroReceitanet whose (String, boolean) constructor stores the text, so getMessage returns it
 * as given rather than the superclass result.
 */
package serpro.receitanet;

public final class ErroComMensagem extends ErroReceitanet {

	private String mensagem;
	
	public ErroComMensagem() {
		super();
	}
	
	public ErroComMensagem(String mensagem, boolean indiferente) {
		super(mensagem);
		this.mensagem = mensagem;
	}
	
	public ErroComMensagem(String mensagem, Throwable causa) {
		super(mensagem, causa);		
	}
	
	@Override
	public final String getMessage() {
		if (mensagem != null)
			return mensagem;
		return super.getMessage();
	}
}
