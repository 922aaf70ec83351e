package serpro.receitanet;

/**
 * Exceção lançada quando uma tarefa é cancelada.
 */
@SuppressWarnings("serial")
public final class ErroCancelamento extends ErroReceitanet {

    /**
     * Cancellation error without a message.
     */
    public ErroCancelamento() {
        super();
    }

    /**
     * Keeps the given message.
     */
    public ErroCancelamento(final String mensagem) {
        super(mensagem);
    }
}
