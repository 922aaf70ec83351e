/*
 * Turns each packet read from the transport into a typed message object.
 */
package serpro.receitanet;

public class MessageReader {

    private SocketTransport conexao;

    public MessageReader(SocketTransport c) {
        if (c == null)
            throw new NullPointerException();

        conexao = c;
    }

    public final FieldMessage readMessage() {
        // The first byte must be 1; it is stripped, and the next byte selects the message class.
        byte[] resposta = conexao.readPacket();
        assert resposta.length > 0;

        byte codigo = resposta[0];
        if (codigo != 1)
            throw new ErroSped("transmissao.erro.mensagem_desconhecida").withDetail(
                    "Código de mensagem incorreto.");

        // Each message receives the packet without its leading 1 but still starting with its type
        // byte; for example, {1, 4, ...} becomes a ServerResponse built from {4, ...}.
        byte[] clone = new byte[resposta.length - 1];
        System.arraycopy(resposta, 1, clone, 0, clone.length);
        codigo = clone[0];

        switch (codigo) {
            case 0x05:
                return new EofMessage(this.conexao, clone);
            case 0x04:
                return new ServerResponse(this.conexao, clone);
            case 0x03:
                return new FileTransfer(this.conexao, clone);
            case 0x01:
                return new DataMessage(this.conexao, clone);
            case 0x06:
                return new ByteMessage(this.conexao, clone);
            default:
                // Any type byte other than 1, 3, 4, 5 or 6 is rejected as an unknown message.
                throw new ErroSistema("transmissao.erro.mensagem_desconhecida");
        }

    }
}
