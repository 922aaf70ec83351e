/*
 * Internal-error type whose every constructor raises the log level to SEVERE, so registrarLog
 * reports it above the default WARNING.
 */
package serpro.receitanet;

/**
 * Exceção para erros internos.
 * 
 */
public final class ErroSistema extends ErroReceitanet {

    public ErroSistema() {

        this.asSevere();
    }

    public ErroSistema(String mensagem) {
        super(mensagem);

        this.asSevere();
    }

    public ErroSistema(String mensagem, Throwable causa) {
        super(mensagem, causa);
        this.asSevere();
    }

}
