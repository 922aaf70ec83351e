package serpro.receitanet;

import java.awt.Window;
import java.io.File;
import java.util.HashMap;

/**
 * Relaciona as chaves do mapa de envio do SPED ao tipo que cada valor deve ter.
 */
final class TiposValidacaoSped extends HashMap
{
    TiposValidacaoSped()
    {
        put("janela", Window.class);
        put("arquivo", File.class);
        put("idArquivo", Integer.class);

        put("NI", String.class);
        put("tipoNI", String.class);
        put("UF", String.class);

        put("retificador", Integer.class);

        put("periodoCompetencia", Integer.class);
        put("anoCompetencia", Integer.class);

        put("hashArquivo", byte[].class);
        put("dadosValidador", byte[].class);
        put("dadosValidadorChave", byte[].class);
        put("versaoDesenvolvimento", Boolean.class);
        put("criticaPendenciaUpload", String.class);

        // Características do arquivo.
        put("quantidadeAssinaturas", Integer.class);
        // Uma posição de início e uma de fim por assinatura.
        put("listaPosicoesInicioAssinaturas", long[].class);
        put("listaPosicoesFimAssinaturas", long[].class);
        put("tamanhoArquivoSemAssinatura", Long.class);
    }
}
