/*
 * Wraps a cause as an ErroReceitanet and attaches the given numeric code.
 */
package serpro.receitanet;

public final class CodedException extends ErroReceitanet {

    public CodedException(final Throwable e, final int code) {
        super(e);
        withCode(code);
    }
}
