/*
 * Unchecked error whose optional message key is translated through Mensagens.
 */
package serpro.receitanet;

public final class ErroAcionamento extends ErroReceitanet {

    public ErroAcionamento() {

    }

    public ErroAcionamento(String mensagem) {
        super(mensagem);
    }

}
