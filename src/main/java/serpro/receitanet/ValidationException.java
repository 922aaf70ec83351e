package serpro.receitanet;

/**
 * Erros do programa que são capturados pelo tratador de erros.
 * Exceção lançada quando da validação de dados locais.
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
