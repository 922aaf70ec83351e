/*
 * Stand-in for the signing library's interface ControleProgresso: what a long task of the library
 * (Hash.geraDigest) reports its progress to and asks whether the user cancelled.
 */
package jsignnet.aplicacao;

/**
 * Acompanhamento e cancelamento de uma tarefa longa.
 */
public interface ControleProgresso {

    void setMinimo(long minimo);

    void setMaximo(long maximo);

    void setProgresso(long valor);

    /** O valor corrente mudou (quantidade de bytes já processados). */
    void valorMudou(long valor);

    void tarefaTerminou();

    void setCancelavel(boolean cancelavel);

    /** @return {@code true} se o usuário pediu para interromper a tarefa. */
    boolean foiCancelado();
}
