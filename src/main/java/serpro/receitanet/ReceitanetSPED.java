package serpro.receitanet;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Define as principais constantes e operações oferecidas pelo pacote serpro.receitanet para Arquivos do SPED.
 */
public interface ReceitanetSPED {

    /**
     * Constante que indica que o envio foi realizado sem problemas.
     */
    public static final int ENVIO_OK = 0;

    /**
     * Constante que indica que houve algum problema durante o envio.
     */
    public static final int ENVIO_ERRO = 1;

    /**
     * Constante que indica que o envio foi realizado, porém com multa.
     */
    public static final int ENVIO_OK_COM_MULTA = 2;

    /**
     * Constante que indica que o envio não foi realizado.
     */
    public static final int ENVIO_NAO_REALIZADO = -1;

    /**
     * Chave do item da variável <i>sped</i> que armazena a janela-pai na qual estão sendo exibidas as mensagens.
     */
    public static final String JANELA = "janela";

    /**
     * Chave do item da variável <i>sped</i> que armazena o arquivo a ser enviado.
     */
    public static final String ARQUIVO = "arquivo";

    /**
     * Chave do item da variável <i>sped</i> que armazena o código identificador do arquivo.
     */
    public static final String ID_ARQUIVO = "idArquivo";

    /**
     * Chave do item da variável <i>sped</i> que armazena o NI do proprietário do arquivo.
     */
    public static final String NI = "NI";

    /**
     * Chave do item da variável <i>sped</i> que armazena o Tipo do Número de Inscrição.
     */
    public static final String TIPO_NI = "tipoNI";

    /**
     * Chave do item da variável <i>sped</i> que armazena a Unidade da Federação (UF).
     */
    public static final String UF = "UF";

    /**
     * Chave do item da variável <i>sped</i> que armazena o Indicador do Arquivo Retificador.
     */
    public static final String INDICADOR_RETIFICADOR = "retificador";

    /**
     * Constante que indica que o arquivo não é do tipo retificador.
     */
    public static final int VALOR_INDICADOR_RETIFICADOR_ORIGINAL = 0;

    /**
     * Chave do item da variável <i>sped</i> que armazena o Período de Competência que o arquivo se refere.
     */
    public static final String PERIODO_COMPETENCIA = "periodoCompetencia";

    /**
     * Chave do item da variável <i>sped</i> que armazena o Ano de Competência que o arquivo se refere.
     */
    public static final String ANO_COMPETENCIA = "anoCompetencia";

    /**
     * Chave do item da variável <i>sped</i> que armazena o Hash do Conteúdo do Arquivo.
     */
    public static final String HASH_ARQUIVO = "hashArquivo";

    /**
     * Chave do item da variável <i>sped</i> que armazena os Dados do Validador do Conteúdo do Arquivo.
     */
    public static final String DADOS_VALIDADOR = "dadosValidador";

    /**
     * Chave do item da variável <i>sped</i> que armazena a chave do validador.
     */
    public static final String DADOS_VALIDADOR_CHAVE = "dadosValidadorChave";

    /**
     * Chave do item da variável <i>sped</i> que armazena um indicador de uso da Versão para Desenvolvimento.
     */
    public static final String VERSAO_DESENVOLVIMENTO = "versaoDesenvolvimento";

    /**
     * Chave do item da variável <i>sped</i> que armazena a Crítica sobre a Pendência de Upload do Arquivo.
     */
    public static final String CRITICA_PENDENCIA_UPLOAD = "criticaPendenciaUpload";

    /**
     * Chave do item da variável <i>sped</i> que armazena a Quantidade de Assinaturas no arquivo.
     */
    public static final String QUANTIDADE_ASSINATURAS = "quantidadeAssinaturas";

    /**
     * Chave do item da variável <i>sped</i> que armazena as Posições Iniciais das Assinaturas no arquivo.
     */
    public static final String LISTA_POSICOES_INICIO_ASSINATURAS = "listaPosicoesInicioAssinaturas";

    /**
     * Chave do item da variável <i>sped</i> que armazena as Posições Finais das Assinaturas no arquivo.
     */
    public static final String LISTA_POSICOES_FIM_ASSINATURAS = "listaPosicoesFimAssinaturas";

    /**
     * Chave do item da variável <i>sped</i> que armazena o tamanho do arquivo sem as assinaturas.
     */
    public static final String TAMANHO_ARQUIVO_SEM_ASSINATURAS = "tamanhoArquivoSemAssinatura";

    /**
     * Mapa que relaciona o tipo de dado de cada campo envolvido no repasse de dados do Receitanet.
     */
    public static final Map MAPA_VALIDACAO_TIPOS = Collections.unmodifiableMap(new TiposValidacaoSped());

    /**
     * Método para o acionamento do repasse de arquivos do SPED (Sistema Público de Escrituração Digital).
     *
     * @param sped <i>Map</i> que estão armazenados todos os dados necessários para o acionamento do repasse. Deve conter os
     *            campos especificados em <i>MAPA_VALIDACAO_TIPOS</i>, com seus tipos corretos.
     * @param buffer Buffer de string que armazenará o conteúdo das mensagens de erro. Se não houver deve ser indicado
     * <i>null</i>.
     * @return Inteiro que indica o resultado do procedimento.
     */
    public int enviarSPED(final Map sped, final StringBuffer buffer);

    /**
     * Método para o acionamento do repasse de arquivos do SPED (Sistema Público de Escrituração Digital).
     */
    public int enviarSPED(List arquivos, List mensagens, List status);
}
