/*
 * Stand-in for the signing library's class ErroAoLerAssinatura: the unchecked error thrown when
 * the bytes of a signature cannot be read.
 */
package jsignnet.erro;

/**
 * Os bytes de uma assinatura não estão no formato esperado.
 */
public class ErroAoLerAssinatura extends RuntimeException {

    public ErroAoLerAssinatura(String mensagem) {
        super(mensagem);
    }

    public ErroAoLerAssinatura(String mensagem, Throwable causa) {
        super(mensagem, causa);
    }
}
