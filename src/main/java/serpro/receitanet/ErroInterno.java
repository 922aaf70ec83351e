package serpro.receitanet;

/**
 * Falha interna do programa; o usuário vê apenas a mensagem genérica de erro interno.
 */
public final class ErroInterno extends ErroReceitanet {

    public ErroInterno() {
        // Every constructor calls asSevere, so no instance is ever non-severe; a new constructor
        // must do the same.
        this.asSevere();
    }

    public ErroInterno(String mensagem) {
        super(mensagem);
        this.asSevere();
    }

    public ErroInterno(Throwable causa) {
        super(causa);
        this.asSevere();
    }

    public ErroInterno(String mensagem, Throwable causa) {
        super(mensagem, causa);
        this.asSevere();
    }
}
