/*
 * Maps each field name to the Java class its value must have, such as File for "arquivo" or long[]
 * for the signature position lists. All entries are set in the constructor and afterwards it is
 * used like any HashMap: keys are exact, case-sensitive strings, and an unknown name looks up as
 * null.
 */
package serpro.receitanet;

import java.awt.Window;
import java.io.File;
import java.util.HashMap;

final class FieldTypeMap extends HashMap
{
    FieldTypeMap()
    {
        put("janela", Window.class);
        put("arquivo", File.class);
        put("idArquivo", Integer.class);

        put("NI", String.class);
        put("nome", String.class);
        put("tipoNI", String.class);
        put("UF", String.class);

        put("retificador", Integer.class);

        put("periodoCompetencia", Integer.class);
        put("anoCompetencia", Integer.class);

        put("hashArquivo", byte[].class);
        put("dadosValidador", byte[].class);
        put("versaoDesenvolvimento", Boolean.class);
        put("criticaPendenciaUpload", String.class);

        // Características do arquivo.
        put("quantidadeAssinaturas", Integer.class);
        put("listaPosicoesInicioAssinaturas", long[].class);
        put("listaPosicoesFimAssinaturas", long[].class);
        put("tamanhoArquivoSemAssinatura", Long.class);

        put("exercicioPA", String.class);
        put("exercicioArquivo", String.class);
        put("versaoPA", Integer.class);
        put("identificadorSistema", String.class);
        put("controleRFB", String.class);
    }
}
