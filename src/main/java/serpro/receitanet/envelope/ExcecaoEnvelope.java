package serpro.receitanet.envelope;

/**
 * Falha ao gerar ou ao ler um envelope (campo grande demais, envelope corrompido).
 */
@SuppressWarnings("serial")
public class ExcecaoEnvelope extends Exception {

    public ExcecaoEnvelope(String mensagem) {
        super(mensagem);
    }

    /**
     * Keeps the cause, such as the MessageCodec error for a field that is too large.
     */
    public ExcecaoEnvelope(String mensagem, Throwable causa) {
        super(mensagem, causa);
    }
}
