package exemplo;

import java.io.File;

import serpro.receitanet.ControleReceitanet;
import serpro.receitanet.Receitanet;

/**
 * Exemplo de programa de declaração que transmite um arquivo pela API do Receitanet.
 * Uso: java exemplo.ExemploEnvio arquivo-da-declaracao
 */
public class ExemploEnvio {

	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("Uso: java exemplo.ExemploEnvio arquivo-da-declaracao");
			// Exit status 2 marks a usage error, returned before any file or connection is
			// touched.
			System.exit(2);
		}
		Receitanet receitanet = new ControleReceitanet();
		// Passed to enviarDeclaracao and printed below the status it returns.
		StringBuffer mensagem = new StringBuffer();
		// Sem janela: as mensagens e o progresso aparecem sem janela-pai.
		int situacao = receitanet.enviarDeclaracao(null, new File(args[0]), Receitanet.NAO_ASSINAR, mensagem);
		System.out.println("Situação: " + situacao);
		System.out.println(mensagem);
	}
}
