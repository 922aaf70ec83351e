package serpro.receitanet;

/**
 * Erros do programa que são capturados pelo tratador de erros.
 */
public final class ValidationException extends ErroReceitanet
{
	public ValidationException()
	{
	}

	public ValidationException(final String mensagem)
	{
		super(mensagem);
	}
}
