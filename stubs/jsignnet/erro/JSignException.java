/*
 * Stand-in for the signing library's class JSignException: the checked error of the library's
 * operations (reading key stores, signing, verifying).
 */
package jsignnet.erro;

/**
 * Erro verificado das operações de certificados e assinaturas.
 */
public class JSignException extends Exception {

    public JSignException(String mensagem) {
        super(mensagem);
    }

    public JSignException(String mensagem, Throwable causa) {
        super(mensagem, causa);
    }
}
