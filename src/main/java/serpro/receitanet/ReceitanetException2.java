package serpro.receitanet;

/**
 * Erros do programa que são capturados pelo tratador de erros.
 */
public final class ReceitanetException2 extends ErroReceitanet
{
	public ReceitanetException2()
	{
	}

	public ReceitanetException2(final String mensagem, final Throwable causa)
	{
		super(mensagem, causa);
	}
}
