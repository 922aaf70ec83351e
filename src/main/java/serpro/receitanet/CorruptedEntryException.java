/*
 * Unchecked error; without an argument its message stays null.
 */
package serpro.receitanet;

public final class CorruptedEntryException extends ErroReceitanet {

    public CorruptedEntryException() {

    }

    public CorruptedEntryException(String mensagem) {
        super(mensagem);
    }

}
