package serpro.receitanet;

import java.io.IOException;
import java.util.Map;

/**
 * Mensagem que carrega dados enviados pelo servidor.
 */
public final class ServerResponse extends AbstractMessage
{
	private ReceiptType receiptType;
	private String text;
	private byte[] file;
	private boolean textPresent;
	private int remaining = 0;

	/**
	 * Constrói uma mensagem com uma transmissão que aguarda ser lida.
	 *
	 * @param transporte Transporte qualquer. Não pode ser {@code null}.
	 * @param conteudoPronto Um array de bytes que será manipulado como um array
	 * 				   extra de bytes. Não pode ser {@code null}. A mensagem
	 * deve estar formada da maneira correta.
	 *
	 * @throws ErroSped Se a mensagem não possui os campos do protocolo.
	 */
	public ServerResponse(final SocketTransport transporte, final byte[] conteudoPronto)
	{
		super(transporte, conteudoPronto);

		this.sink.registerType("TIPO_REC", 2);
		this.sink.registerType("ASSINADO", 6);
		this.sink.registerType("EXTRACAO", 6);
		this.sink.registerType("ARQUIVO", 1);
		this.sink.registerType("TEXTO", 0);
		this.sink.registerType("RECIBOS_RESTANTES", 4);

		Map campos = this.sink.parse(conteudoPronto);

		try
		{
			// TIPO_REC is required; if it is missing, the unboxing throws NullPointerException,
			// which is reported as invalid data.
			this.receiptType = ReceiptType.ALL_MODES[((Long) campos.get("TIPO_REC")).intValue()];

			// These casts only check the type; their values are not stored.
			if (campos.containsKey("ASSINADO"))
			{
				((Boolean) campos.get("ASSINADO")).booleanValue();
			}

			if (campos.containsKey("EXTRACAO"))
			{
				((Boolean) campos.get("EXTRACAO")).booleanValue();
			}

			// ARQUIVO and TEXTO may be missing, which leaves them null.
			this.file = (byte[]) campos.get("ARQUIVO");
			this.text = (String) campos.get("TEXTO");
			this.textPresent = this.text != null;

			// When RECIBOS_RESTANTES is missing, remaining stays 0.
			if (campos.containsKey("RECIBOS_RESTANTES"))
			{
				this.remaining = ((Long) campos.get("RECIBOS_RESTANTES")).intValue();
			}
		}
		catch (NullPointerException ex)
		{
			throw new ErroSped("transmissao.erro.mensagem_desconhecida")
					  .withDetail("Transmissão cancelada. Dados inválidos recebidos do servidor.");
		}
	}

	/** @return Mensagem de texto ou {@code null}. */
	public final String getText()
	{
		return this.text;
	}

	/** @return Se a mensagem carrega uma String. */
	public final boolean hasText()
	{
		return this.textPresent;
	}

	/**
	 * Monta um recibo a partir da resposta.
	 *
	 * @param recibo Proprietário do recibo.
	 *
	 * @return Recibo.
	 */
	public final ReceiptFile buildReceipt(final Receipt recibo)
	{
		try
		{
			// A null file is passed on to ReceiptFile unchanged.
			return new ReceiptFile(this.file, recibo, this.receiptType);
		}
		catch (IOException ex)
		{
			throw new ErroSistema("erro.fatal.memoria", ex);
		}
	}

	/** @return Quantidade de recibos pendentes no servidor. */
	public final int getRemaining()
	{
		return this.remaining;
	}
}
