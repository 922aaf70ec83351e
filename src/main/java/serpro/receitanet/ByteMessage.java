package serpro.receitanet;

/**
 * Mensagem que carrega apenas um array de bytes.
 */
public final class ByteMessage extends AbstractMessage
{
	/**
	 * Constrói a mensagem.
	 *
	 * @param transporte Transporte qualquer. Não pode ser {@code null}.
	 * @param conteudo Um array de bytes que será manipulado como um array
	 * 				   extra de bytes. Não pode ser {@code null}.
	 */
	public ByteMessage(final SocketTransport transporte, final byte[] conteudo)
	{
		super(transporte, conteudo);
	}
}
