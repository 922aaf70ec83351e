package serpro.receitanet;

import java.awt.Window;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Define as principais constantes e operações oferecidas pelo pacote <code>serpro.receitanet</code> para Declarações e
 * Declarações-Compostas.
 */
public interface Receitanet {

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
     * Chave do item da variável <i>apuracao</i> que armazena a janela-pai na qual estão sendo exibidas as mensagens.
     */
    public static final String JANELA = "janela";

    /**
     * Chave do item da variável <i>apuracao</i> que armazena o arquivo da Declaração ou Declaração-Composta.
     */
    public static final String ARQUIVO = "arquivo";

    /**
     * Chave do item da variável <i>apuracao</i> que armazena o código identificador do arquivo da Declaração ou
     * Declaração-Composta.
     */
    public static final String ID_ARQUIVO = "idArquivo";

    /**
     * Chave do item da variável <i>apuracao</i> que armazena o NI do contribuinte.
     */
    public static final String NI = "NI";

    /**
     * Chave do item da variável <i>apuracao</i> que armazena o Nome para identificação do contribuinte.
     */
    public static final String NOME = "nome";

    /**
     * Chave do item da variável <i>apuracao</i> que armazena o Tipo do Número de Inscrição.
     */
    public static final String TIPO_NI = "tipoNI";

    /**
     * Chave do item da variável <i>apuracao</i> que armazena a Unidade da Federação (UF).
     */
    public static final String UF = "UF";

    /**
     * Chave do item da variável <i>apuracao</i> que armazena o Indicador da Declaração Retificadora do contribuinte.
     */
    public static final String INDICADOR_RETIFICADOR = "retificador";

    /**
     * Constante que indica que a declaração não é do tipo retificadora.
     */
    public static final int VALOR_INDICADOR_RETIFICADOR_ORIGINAL = 0;

    /**
     * Chave do item da variável <i>apuracao</i> que armazena o Período de Competência que o arquivo se refere.
     */
    public static final String PERIODO_COMPETENCIA = "periodoCompetencia";

    /**
     * Chave do item da variável <i>apuracao</i> que armazena o Ano de Competência que o arquivo se refere.
     */
    public static final String ANO_COMPETENCIA = "anoCompetencia";

    /**
     * Chave do item da variável <i>apuracao</i> que armazena o Hash do Conteúdo do Arquivo da Declaração ou da
     * Declaração-Composta.
     */
    public static final String HASH_ARQUIVO = "hashArquivo";

    /**
     * Chave do item da variável <i>apuracao</i> que armazena os Dados do Validador da Declaração ou da Declaração-Composta.
     */
    public static final String DADOS_VALIDADOR = "dadosValidador";

    /**
     * Chave do item da variável <i>apuracao</i> que armazena um indicador de uso da Versão para Desenvolvimento.
     */
    public static final String VERSAO_DESENVOLVIMENTO = "versaoDesenvolvimento";

    /**
     * Chave do item da variável <i>apuracao</i> que armazena o controle de recepção da mensagem na RFB.
     */
    public static final String CONTROLE_RFB = "controleRFB";

    /**
     * Chave do item da variável <i>apuracao</i> que armazena a Crítica sobre a Pendência de Upload da Declaração ou Declaração
     * Composta.
     */
    public static final String CRITICA_PENDENCIA_UPLOAD = "criticaPendenciaUpload";

    /**
     * Chave do item da variável <i>apuracao</i> que armazena a Quantidade de Assinaturas no arquivo.
     */
    public static final String QUANTIDADE_ASSINATURAS = "quantidadeAssinaturas";

    /**
     * Chave do item da variável <i>apuracao</i> que armazena as Posições Iniciais das Assinaturas no arquivo.
     */
    public static final String LISTA_POSICOES_INICIO_ASSINATURAS = "listaPosicoesInicioAssinaturas";

    /**
     * Chave do item da variável <i>apuracao</i> que armazena as Posições Finais das Assinaturas no arquivo.
     */
    public static final String LISTA_POSICOES_FIM_ASSINATURAS = "listaPosicoesFimAssinaturas";

    /**
     * Chave do item da variável <i>apuracao</i> que armazena o tamanho do arquivo sem as assinaturas.
     */
    public static final String TAMANHO_ARQUIVO_SEM_ASSINATURAS = "tamanhoArquivoSemAssinatura";

    /**
     * Chave do item da variável <i>apuracao</i> que armazena o Exercício do Programa Gerador.
     */
    public static final String EXERCICIO_PA = "exercicioPA";

    /**
     * Chave do item da variável <i>apuracao</i> que armazena o Exercício do arquivo.
     */
    public static final String EXERCICIO_ARQUIVO = "exercicioArquivo";

    /**
     * Chave do item da variável <i>apuracao</i> que armazena a Versão do Programa Gerador do arquivo.
     */
    public static final String VERSAO_PA = "versaoPA";

    /**
     * Chave do item da variável <i>apuracao</i> que armazena o identificador do sistema.
     */
    public static final String IDENTIFICADOR_SISTEMA = "identificadorSistema";

    /**
     * Mapa que relaciona o tipo de dado de cada campo envolvido no repasse de dados do Receitanet.
     */
    public static final Map MAPA_VALIDACAO_TIPOS = Collections.unmodifiableMap(new FieldTypeMap());

    /**
     * Constante que indica que o arquivo não deve ser assinado.
     */
    public static final int NAO_ASSINAR = 0;

    /**
     * Constante que indica que o arquivo deve ser assinado.
     *
     * @see Receitanet#enviarDeclaracao(Window, File, int, StringBuffer)
     */
    public static final int ASSINAR = 1;

    /**
     * Constante que indica que o arquivo deve ser assinado com o último certificado.
     *
     * @see Receitanet#enviarDeclaracao(Window, File, int, StringBuffer)
     */
    public static final int ASSINAR_ULTIMO_CERTIFICADO = 2;

    /**
     * Método para o acionamento do repasse da Declaração ou Declaração-Composta para a RFB (Receita Federal do Brasil). O
     * parâmetro <i>modoAssinatura</i> indica o fluxo que deve ser utilizado pelo Cliente.
     *
     * @param janela Janela-pai da qual as mensagens deverão ser exibidas. Se não houver, deve ser indicado <i>null</i>.
     * @param arquivoTransmitir Arquivo gerado pelo Programa Gerador para ser repassado.
     * @param modoAssinatura Modo de tratamento da assinatura digital. Só pode ser NAO_ASSINAR, ASSINAR ou
     * ASSINAR_ULTIMO_CERTIFICADO.
     * @param erros Buffer de string que armazenará o conteúdo das mensagens de erro. Se não houver, deve ser indicado
     * <i>null</i>.
     * @return Inteiro que indica o resultado do procedimento.
     */
    public int enviarDeclaracao(Window janela, File arquivoTransmitir, int modoAssinatura, StringBuffer erros);

    /**
     * Método para o acionamento do repasse da Declaração ou Declaração-Composta para a RFB (Receita Federal do Brasil).
     *
     * @param apuracao <i>Map</i> que estão armazenados todos os dados necessários para o acionamento do repasse. Deve conter os
     *            campos especificados em <i>MAPA_VALIDACAO_TIPOS</i>, com seus tipos corretos.
     * @param buffer Buffer de string que armazenará o conteúdo das mensagens de erro. Se não houver, deve ser indicado
     * <i>null</i>.
     * @return Inteiro que indica o resultado do procedimento.
     */
    public int enviar(final Map apuracao, final boolean assinar, final StringBuffer buffer);

    /**
     * Método para o acionamento do repasse da Declaração ou Declaração-Composta para a RFB (Receita Federal do Brasil).
     *
     * @param janela Janela-pai da qual as mensagens deverão ser exibidas. Se não houver, deve ser indicado <i>null</i>.
     * @return Inteiro que indica o resultado do procedimento.
     */
    public int enviarDeclaracao(Window janela, List arquivos, List tipos, List mensagens, List retornos);

    /**
     * Método para o acionamento do repasse da Declaração ou Declaração-Composta para a RFB (Receita Federal do Brasil).
     *
     * @param janela Janela-pai da qual as mensagens deverão ser exibidas. Se não houver, deve ser indicado <i>null</i>.
     * @param arquivoTransmitir Arquivo gerado pelo Programa Gerador para ser repassado.
     * @param assinar Indica se o arquivo será assinado.
     * @param buffer Buffer de string que armazenará o conteúdo das mensagens de erro. Se não houver, deve ser indicado
     * <i>null</i>.
     * @return Inteiro que indica o resultado do procedimento.
     */
    public int enviarDeclaracao(Window janela, File arquivoTransmitir, boolean assinar, StringBuffer buffer);
}
