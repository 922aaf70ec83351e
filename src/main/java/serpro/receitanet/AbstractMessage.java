/*
 * Base for messages built from a received packet: the constructor rejects a packet failing
 * isValidArray, and execute always throws UnsupportedOperationException.
 */
package serpro.receitanet;

public abstract class AbstractMessage extends FieldMessage {

    public AbstractMessage(SocketTransport t, byte[] pacote) {
        super(t);
        if (!isValidArray(pacote))
                throw new ErroSped("transmissao.erro.mensagem_desconhecida").withDetail(
                        "Tamanho de mensagem inválido.");

        }

   @Override
   public final void execute() {
        throw new UnsupportedOperationException("Cliente não pode transmitir esta mensagem.");
    }



}
