package serpro.receitanet;

import java.io.IOException;

/**
 * A read state; LeitorComHash calls proximo before every ler, so a state may return itself or hand
 * over to the next.
 */
interface EstadoLeitura {

	/**
	 * Lê valor do InputStream encapsulado por este EstadoLeitura
	 * @return valor lido do stream, ou -1
	 * @throws IOException em caso de falha na leitura
	 */
	int ler() throws IOException;
	
	/**
	 * @return a quantidade de bytes disponíveis
	 */
	int disponiveis();
	
	/**
	 * @return o próximo estado de leitura
	 */
	EstadoLeitura proximo();
}
