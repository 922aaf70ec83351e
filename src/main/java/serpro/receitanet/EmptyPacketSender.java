/*
 * Passes packets with code byte 0 to getOwner().handlePacket: execute sends no data, and send
 * forwards a caller buffer.
 */
package serpro.receitanet;

public final class EmptyPacketSender extends MessageBase {

    public EmptyPacketSender(SocketTransport s) {
        super(s);
    }

    @Override
    public final void execute() {

        getOwner().handlePacket(true, (byte) 0, null);
    }


    /**
     * The buffer is checked with isValidArray before it is handed on.
     */
    public final void send(byte[] buffer) {
        if (!isValidArray(buffer))
                throw new ErroInterno("Tentativa de criar um pacote com tamanho excessivo: " + buffer.length);

        getOwner().handlePacket(true, (byte) 0, buffer);
    }
}
