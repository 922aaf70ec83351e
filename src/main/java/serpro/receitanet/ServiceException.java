package serpro.receitanet;

/**
 * Erros do programa que são capturados pelo tratador de erros.
 */
public final class ServiceException extends ErroReceitanet
{
	public ServiceException()
	{
	}

	public ServiceException(final String mensagem)
	{
		super(mensagem);
	}

	public ServiceException(final String mensagem, final Throwable causa)
	{
		super(mensagem, causa);
	}
}
