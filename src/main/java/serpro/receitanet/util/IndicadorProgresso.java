package serpro.receitanet.util;

/**
 * O que uma tarefa demorada precisa de um monitor de progresso: informar quanto já fez e
 * saber se o usuário cancelou.
 */
public interface IndicadorProgresso {

	/**
	 * @param valor o valor atual, menor ou igual ao máximo do monitor.
	 */
	void setProgresso(long valor);

	/**
	 * @return {@code true} se o usuário pediu o cancelamento.
	 */
	boolean foiCancelado();
}
