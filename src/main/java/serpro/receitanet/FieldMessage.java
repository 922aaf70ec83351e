package serpro.receitanet;

/**
 * Classe abstrata para as mensagens em campos (MessageCodec) trocadas com o servidor.
 * 
 */
public abstract class FieldMessage extends MessageBase {

    /**
     * Encodes or parses the message contents; created fresh for each message.
     */
    protected MessageCodec sink;

    protected FieldMessage(SocketTransport owner) {
        super(owner);
        // A new codec per message, so fields from one message never carry into another sent by the
        // same owner.
        this.sink = new MessageCodec();
    }

    /**
     * Envia uma mensagem para o servidor.
     * 
     * @param message
     *            o array de bytes.
     */
    protected final void sendMessage(byte[] message) {
        // Every message goes out as a single frame of type 1 with the close flag set.
        getOwner().handlePacket(true, (byte) 1, message);
    }

}
