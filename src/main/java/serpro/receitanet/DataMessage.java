package serpro.receitanet;

import java.util.Map;

/**
 * Mensagem do servidor (código 0x01) que pede os dados do arquivo a partir de uma posição: 0
 * para um envio novo, ou quanto o servidor já recebeu numa retomada.
 */
public final class DataMessage extends AbstractMessage
{
	private long offset;

	/**
	 * @param transporte Transporte qualquer. Não pode ser {@code null}.
	 * @param conteudo A mensagem, com o código no primeiro byte e o campo POSICAO.
	 *
	 * @throws ErroSped Se a mensagem não possui a posição.
	 */
	public DataMessage(final SocketTransport transporte, final byte[] conteudo)
	{
		super(transporte, conteudo);

		// POSICAO must be registered before parse; the code below reads it as a Long.
		this.sink.registerType("POSICAO", 5);

		Map campos = this.sink.parse(conteudo);

		try
		{
			// POSICAO is required; a missing one unboxes null and is reported as invalid data.
			this.offset = ((Long) campos.get("POSICAO")).longValue();
		}
		catch (NullPointerException ex)
		{
			// Only a missing POSICAO is mapped here; other failures from parse pass through
			// unchanged.
			throw new ErroSped("transmissao.erro.mensagem_desconhecida")
					  .withDetail("Transmissão cancelada. Dados inválidos recebidos do servidor.");
		}
	}

	/** @return Posição do arquivo a partir da qual os dados devem ser enviados. */
	public final long getOffset()
	{
		return this.offset;
	}
}
