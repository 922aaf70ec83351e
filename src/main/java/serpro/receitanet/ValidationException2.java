package serpro.receitanet;

/**
 * Exceção lançada quando da validação de dados locais.
 * 
 */
public final class ValidationException2 extends ErroReceitanet {

    public ValidationException2() {

    }

    public ValidationException2(String mensagem) {
        super(mensagem);
    }

}
