package serpro.receitanet;

/**
 * Erros do programa que são capturados pelo tratador de erros.
 */
public final class VerificationException extends ErroReceitanet
{
	public VerificationException()
	{
	}

	public VerificationException(final String mensagem)
	{
		super(mensagem);
	}

	public VerificationException(final String mensagem, final Throwable causa)
	{
		super(mensagem, causa);
	}
}
