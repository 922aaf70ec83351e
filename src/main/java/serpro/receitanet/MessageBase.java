package serpro.receitanet;

import java.lang.reflect.Array;

/**
 * Classe abstrata base para todos os pacotes e mensagens trocadas entre o cliente e servidor.
 * <p>
 * Cada pacote possui um objeto dono ({@link #owner}) que é o responsável pela leitura/escrita
 * nos sockets de comunicação.
 * 
 */
public abstract class MessageBase {

    private SocketTransport owner;

    public MessageBase(SocketTransport owner) {
        this.owner = owner;
    }

    /**
     * Implementação específica para realizar os trabalhos necessários para este pacote.
     */
    public abstract void execute();

    protected final SocketTransport getOwner() {
        return this.owner;
    }

    /**
     * Verifica se o objeto é um array e se é compatível com o tamanho de buffer utilizado.
     * 
     * @param array
     *            o array a ser trabalhado.
     * @return {@code true} se o array não está vazio e cabe no buffer; {@code false} caso
     *         contrário.
     */
    protected final boolean isValidArray(Object array) {
        boolean ret = false;

        if (array.getClass().isArray()) {
            int len = Array.getLength(array);

            if (len > 0 && len <= 64502) {
                ret = true;
            }
        } else {
            throw new IllegalArgumentException("Tipo de objeto inválido (" + array.getClass() + ").");
        }

        return ret;
    }

}
