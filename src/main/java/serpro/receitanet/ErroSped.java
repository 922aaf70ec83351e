/*
 * Final ErroReceitanet subtype with no state of its own; both constructors only forward to the
 * superclass.
 */
package serpro.receitanet;

@SuppressWarnings("serial")
public final class ErroSped extends ErroReceitanet {
    public ErroSped() {
        super();
    }

    public ErroSped(final String mensagem) {
        super(mensagem);
    }
}
