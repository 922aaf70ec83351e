package serpro.receitanet;

/**
 * All reading and handling of the end-of-data message is inherited from AbstractMessage.
 */
public final class EofMessage extends AbstractMessage {

    /**
     * Construtor único. Apenas invoca seu pai com os mesmos valores.
     * 
     * @param owner
     *            o objeto responsável pela comunicação.
     * @param sentData
     *            os dados da mensagem.
     */
    public EofMessage(SocketTransport owner, byte[] sentData) {
        super(owner, sentData);
    }

}
