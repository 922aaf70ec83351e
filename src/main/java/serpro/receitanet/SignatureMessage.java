package serpro.receitanet;

/**
 * Mensagem que carrega uma assinatura digital.
 */
public final class SignatureMessage extends FieldMessage
{
	private byte[] signature;
	private long signatureStart, signatureEnd;

	private boolean hasSignatureRange = false;

	/**
	 * Constrói uma mensagem para transmitir uma assinatura digital.
	 *
	 * @param transporte Transporte qualquer. Não pode ser {@code null}.
	 * @param assinatura Uma assinatura digital com suas informações de posicionamento.
	 */
	public SignatureMessage(final SocketTransport transporte, final Signature assinatura)
	{
		super(transporte);

		if (assinatura == null)
		{
			throw new NullPointerException();
		}

		this.signature = assinatura.getContent();

		// Positions go only with signatures read from a file; ones built from bytes send just the
		// content.
		if (assinatura.isFromFile())
		{
			this.hasSignatureRange = true;
			this.signatureStart = assinatura.getStart();
			this.signatureEnd = assinatura.getEnd();
		}
	}

	/** @see serpro.receitanet.MessageBase#execute() */
	@Override
	public final void execute()
	{
		sink.setCode((byte) 'B');
		sink.addBytes("ASSIN", this.signature);

		if (this.hasSignatureRange)
		{
			// Each position is written in eight bytes.
			sink.addLong("INI_ASS", this.signatureStart, 8);
			sink.addLong("FIM_ASS", this.signatureEnd, 8);
		}

		this.sendMessage(sink.toBytes());
	}
}
