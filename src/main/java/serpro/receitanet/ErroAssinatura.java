/*
 * Signature error; the no-argument and cause-only constructors fall back to the
 * erro.assinatura.digital message key, which is translated through Mensagens like any key passed
 * in.
 */
package serpro.receitanet;

public final class ErroAssinatura extends ErroReceitanet {

	public ErroAssinatura() {
		super("erro.assinatura.digital");
	}

	public ErroAssinatura(String mensagem) {
		super(mensagem);
	}

	public ErroAssinatura(Throwable causa) {
		super("erro.assinatura.digital", causa);
	}

	public ErroAssinatura(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

}
