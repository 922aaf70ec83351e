package serpro.receitanet;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import jsignnet.erro.ErroAoLerAssinatura;

/**
 * Classe utilizada para fornecer dados necessários ao funcionamento de um envio do SPED.
 */
public final class ArquivoSped extends Receipt {

    /**
     * Lista de assinaturas digitais.
     */
    private List assinaturas = new ArrayList();

    /**
     * Mapa de dados necessários para o envio do SPED.
     */
    private Map dados;

    /**
     * Inicializa o envio do SPED com o mapa de dados passado como parâmetro.
     *
     * @param dados Mapa com os dados necessários para o envio do SPED.
     */
    public ArquivoSped(final Map dados) {
        super();
        // The map must pass the SPED type table before it is stored; every getter below casts its
        // entry without further checks.
        verifyFields(dados, ReceitanetSPED.MAPA_VALIDACAO_TIPOS);
        this.dados = dados;

        // Both conditions must be false to pass, so this rejects only paths that do not exist at
        // all; an existing directory is not rejected here.
        if(!getArquivo().exists() && !getArquivo().isFile()) {
            throw new VerificationException("msg.erro.arquivo_invalido.arquivo_inexistente");
        }

        // Each start and end array must have exactly one position per declared signature;
        // carregarAssinaturas indexes both arrays by the same counter up to that count.
        final int quantidadeInicios =
            ((long[]) this.dados.get(ReceitanetSPED.LISTA_POSICOES_INICIO_ASSINATURAS)).length;
        final int quantidadeFins =
            ((long[]) this.dados.get(ReceitanetSPED.LISTA_POSICOES_FIM_ASSINATURAS)).length;

        // A mismatch here would otherwise surface later as an ArrayIndexOutOfBoundsException while
        // loading signatures.
        if(getSignatureCount() != quantidadeInicios || getSignatureCount() != quantidadeFins) {
            throw
                new ErroAcionamento("erro.acionamento")
                    .withDetail("Quantidade de assinaturas \u00e9 incompat\u00edvel com a lista de assinaturas.")
                    .asSevere();
        }
    }

    /**
     * Retorna o fluxo de leitura para o arquivo do SPED.
     *
     * @return Fluxo de leitura para o arquivo do SPED.
     */
    @Override
    public final InputStream openStream() {
        try {
            // A fresh stream is opened on every call; the caller owns it and must close it.
            return new BufferedInputStream(new FileInputStream(getArquivo()));
        } catch (final FileNotFoundException e) {
            // The file passed the existence check in the constructor, so a missing file here means
            // it was removed afterwards.
            throw new ErroSistema("erro.arquivo_apagado", e);
        }
    }

    /**
     * Obtém as assinaturas digitais carregadas do arquivo do SPED.
     *
     * @return Lista de assinaturas digitais.
     */
    @Override
    public final Signature[] getSignatures() {
        // Empty until verifyIntegrity has loaded the signatures from the file.
        return (Signature[]) assinaturas.toArray(new Signature[assinaturas.size()]);
    }

    /**
     * Obtém a quantidade de assinaturas digitais do arquivo do SPED.
     *
     * @return Quantidade de assinaturas digitais.
     */
    @Override
    public final int getSignatureCount() {
        return ((Integer) this.dados.get(ReceitanetSPED.QUANTIDADE_ASSINATURAS)).intValue();
    }

    /**
     * Informa se o arquivo possui assinaturas digitais.
     *
     * @return Sempre verdadeiro.
     */
    @Override
    public final boolean hasSignatures() {
        // Constant: this kind of file is always treated as carrying signatures, whatever the count
        // in the map is.
        return true;
    }

    /**
     * Verifica a integridade do arquivo, validando as assinaturas contidas no mesmo.
     * <p/>
     * <b>Essa validação lida apenas com o arquivo em si.</b>
     */
    @Override
    public final void verifyIntegrity() {
        // Count and positions come from the map, not from the file; the constructor already
        // ensured the arrays match the count.
        final int quantidade = getSignatureCount();
        final long[] inicios = (long[]) this.dados.get(ReceitanetSPED.LISTA_POSICOES_INICIO_ASSINATURAS);
        final long[] fins = (long[]) this.dados.get(ReceitanetSPED.LISTA_POSICOES_FIM_ASSINATURAS);
        final long tamanhoSemAssinatura =
            ((Long) this.dados.get(ReceitanetSPED.TAMANHO_ARQUIVO_SEM_ASSINATURAS)).longValue();

        RandomAccessFile file = null;
        try {
            try {
                // The random-access handle is needed only to read the signature blocks; it is
                // closed right after, and the finally block closes it again if loading throws.
                file = new RandomAccessFile(getArquivo(), "r");
                carregarAssinaturas(quantidade, inicios, fins, file);
                file.close();

                // Verification works on the file itself via getArquivo, not on this handle.
                final Signature[] todas = getSignatures();

                for(int indice = 0; indice < quantidade; indice++) {
                    // One progress monitor per signature, always stopped in the inner finally
                    // block even when verification fails.
                    ProgressMonitor monitor = null;
                    try {
                        monitor = ProgressMonitor.create((Window) this.dados.get(ReceitanetSPED.JANELA));

                        String mensagem = null;

                        // When all signatures use the same algorithm a single generic title is
                        // shown; otherwise the title names the position, e.g. index 2 gives
                        // "Verificando 3a. assinatura".
                        if(Signature.sameAlgorithm(todas)) {
                            mensagem = "Verificando as assinaturas digitais.";
                        } else {
                            mensagem =
                                "Verificando " + ((indice == 0) ? "primeira" :
                                    ((indice == 1) ? "segunda" : ((indice + 1) + "a.")))
                                    + " assinatura";
                        }

                        monitor.setTitle(mensagem);
                        monitor.setMessage("Verificando...");

                        // Each signature checks only the first tamanhoSemAssinatura bytes; the
                        // first failure aborts the loop and the remaining signatures are not
                        // checked.
                        if(!todas[indice].verify(getArquivo(), tamanhoSemAssinatura, monitor)) {
                            throw
                                new VerificationException("msg.erro.arquivo_invalido.arquivo_corrompido");
                        }
                    } finally {
                        // If ProgressMonitor.create throws, monitor is still null here and this
                        // call raises a NullPointerException that replaces the original error.
                        monitor.close();
                    }
                }
            } catch (final FileNotFoundException e) {
                // A file deleted between the constructor check and this point is reported as
                // nonexistent rather than as a read error.
                throw
                    new VerificationException(
                        "msg.erro.arquivo_invalido.arquivo_inexistente");
            } catch (final IOException e) {
                throw new FileReadException(e).asSevere();
            }
        } finally {
            // Closing twice on the success path is harmless; this block exists for the paths where
            // loading or verification threw.
            if (file != null) {
            	try {
            		file.close();
            	} catch (final IOException e) {
            		ControleReceitanet.LOGGER.log(Level.INFO,
            				"Um arquivo n\u00e3o p\u00f4de ser fechado.", e);
            	}
            }
        }
    }

    /**
     * Carrega em memória todas as assinaturas indicadas no arquivo.
     *
     * @param quantidade Quantidade de assinaturas.
     * @param inicios Lista contendo as posições de inícios das assinaturas.
     * @param fins Lista contendo as posições de fins das assinaturas.
     * @param file Arquivo contendo informações sobre as assinaturas.
     * @throws VerificationException Se houver falhas ao carregar as assinaturas a partir do arquivo.
     */
    private void carregarAssinaturas(final int quantidade, final long[] inicios, final long[] fins,
            final RandomAccessFile file) {
        try {
            for (int indice = 0; indice < quantidade; indice++) {
                // Signatures are appended in file order, so list index equals the index into
                // inicios and fins.
                this.assinaturas.add(new Signature(file, inicios[indice], fins[indice]));

                // Each signature after the first is linked to the one before it, forming a chain
                // from first to last.
                if (indice > 0) {
                    ((Signature) this.assinaturas.get(indice)).setPrevious(
                        (Signature) this.assinaturas.get(indice - 1));
                }
            }
        } catch (final ErroAoLerAssinatura e) {
            // Any signature that cannot be parsed marks the whole file as corrupted.
            throw
                new VerificationException("msg.erro.arquivo_invalido.arquivo_corrompido", e)
                    .asSevere();
        }
    }

    /**
     * Obtém a posição inicial do envelope a partir do início do arquivo. Para arquivos do SPED, é sempre o tamanho do
     * arquivo.
     *
     * @return Posição inicial do envelope.
     */
    @Override
    public final long getEnvelopeStart() {
        // The envelope begins where the file ends, so it equals getTotalLength.
        return getArquivo().length();
    }

    /**
     * Obtém o tamanho do arquivo.
     *
     * @return Tamanho do arquivo.
     */
    @Override
    public final long getTotalLength() {
        return getArquivo().length();
    }

    /**
     * Obtém o número de controle do envio do arquivo. Essa implementação ignora esse campo.
     *
     * @return Sempre retorna -1.
     */
    @Override
    public final long getControlNumber() {
        return -1;
    }

    /**
     * Retorna o hash do arquivo do SPED.
     *
     * @return Hash do arquivo do SPED.
     */
    @Override
    public final byte[] getFileHash() {
        // The digest is recomputed on every call; nothing is cached in this class.
        return calcularResumo();
    }

    /**
     * Obtém o arquivo do SPED.
     *
     * @return Arquivo do SPED.
     */
    @Override
    public final File getArquivo() {
        return (File) this.dados.get(ReceitanetSPED.ARQUIVO);
    }

    /**
     * Não há identificador do sistema em arquivos do SPED.
     *
     * @return Sempre lança exceção.
     */
    @Override
    public final String getSystem() {
        throw new UnsupportedOperationException("Arquivos do SPED n\u00e3o t\u00eam identificador do sistema.");
    }

    /**
     * Arquivos do SPED não possuem comentário.
     *
     * @return Sempre retorna nulo.
     */
    @Override
    public final String getComment() {
        return null;
    }

    /**
     * Arquivos do SPED não são principais.
     *
     * @return Sempre retorna falso.
     */
    @Override
    public final boolean isPrincipal() {
        return false;
    }

    /**
     * Arquivos do SPED não possuem nome declarado.
     *
     * @return Sempre lança exceção.
     */
    @Override
    public final String getName() {
        throw new UnsupportedOperationException("Arquivos do SPED n\u00e3o t\u00eam nome declarado.");
    }

    /**
     * Obtém o tipo do identificador do proprietário do arquivo.
     *
     * @return Tipo de identificador.
     */
    @Override
    public final TipoNumeroInscricao getNiType() {
        return TipoNumeroInscricao.porNome(((String) this.dados.get(ReceitanetSPED.TIPO_NI)));
    }

    /**
     * Obtém o identificador do proprietário do arquivo.
     *
     * @return Identificador do proprietário.
     */
    @Override
    public final String getNi() {
        return (String) this.dados.get(ReceitanetSPED.NI);
    }

    /**
     * A assinatura digital do envelope do arquivo não é suportada. Essa operação não realiza nada.
     */
    @Override
    public final void sign(final AssinadorDigital assinador) {
        // operação não suportada...
    }

    /**
     * Informa se o arquivo é gerado pela "versão de desenvolvimento".
     *
     * @return Verdadeiro se o arquivo é gerado pela versão de desenvolvimento, falso caso contrário.
     */
    @Override
    public final boolean isDevelopment() {
        return ((Boolean) this.dados.get(ReceitanetSPED.VERSAO_DESENVOLVIMENTO)).booleanValue();
    }

    /**
     * Obtém o identificador do arquivo.
     *
     * @return Identificador do arquivo.
     */
    @Override
    public final Integer getFileTypeCode() {
        return (Integer) this.dados.get(ReceitanetSPED.ID_ARQUIVO);
    }

    /**
     * Recupera o período de competência que consta no arquivo.
     *
     * @return Número correspondente ao período de competência.
     */
    @Override
    public final Integer getPeriodCompetence() {
        return (Integer) this.dados.get(ReceitanetSPED.PERIODO_COMPETENCIA);
    }

    /**
     * Recupera o ano de competência que consta no arquivo.
     *
     * @return Número correspondente ao ano de competência.
     */
    @Override
    public final Integer getCompetenceYear() {
        return (Integer) this.dados.get(ReceitanetSPED.ANO_COMPETENCIA);
    }

    /**
     * Recupera a crítica sobre a pendência de upload do SPED.
     *
     * @return Crítica sobre a pendência de upload do SPED.
     */
    @Override
    public final String getPendingUploadNote() {
        return (String) this.dados.get(ReceitanetSPED.CRITICA_PENDENCIA_UPLOAD);
    }

    /**
     * Obtém os dados do validador do arquivo do SPED.
     *
     * @return Dados do validador.
     */
    @Override
    public final byte[] getValidatorData() {
        return (byte[]) this.dados.get(ReceitanetSPED.DADOS_VALIDADOR);
    }

    /**
     * Obtém a chave do validador do arquivo do SPED.
     *
     * @return Chave do validador.
     */
    @Override
    public final byte[] getDadosValidadorChave() {
        return (byte[]) this.dados.get(ReceitanetSPED.DADOS_VALIDADOR_CHAVE);
    }

    /**
     * Recupera o "nome legível" do exercício referente ao arquivo do SPED.
     *
     * @return <b>Essa versão sempre retorna nulo</b>.
     */
    @Override
    public final String getExercise() {
        return null;
    }

    /**
     * Recupera o indicador do arquivo retificador.
     *
     * @return Indicador do arquivo retificador.
     */
    @Override
    public final int getRectifier() {
        return ((Integer) this.dados.get(ReceitanetSPED.INDICADOR_RETIFICADOR)).intValue();
    }

    /**
     * Obtém o tamanho do arquivo original, sem as assinaturas posteriores.
     *
     * @return Tamanho do arquivo original sem as assinaturas posteriores.
     */
    @Override
    public final Long getSignedLength() {
        return (Long) this.dados.get(ReceitanetSPED.TAMANHO_ARQUIVO_SEM_ASSINATURAS);
    }

    /**
     * Obtém a sigla da UF referente ao arquivo do SPED.
     *
     * @return Sigla da UF referente ao arquivo do SPED.
     */
    @Override
    public final String getUF() {
        return (String) this.dados.get(ReceitanetSPED.UF);
    }

    /**
     * Recupera a "versão" do arquivo do SPED.
     *
     * @return Sempre retorna nulo.
     */
    @Override
    public final Integer getVersion() {
        return null;
    }

    /**
     * Obtém a janela-pai do arquivo do SPED.
     *
     * @return Janela-pai do arquivo do SPED.
     */
    @Override
    public final Window getJanela() {
        return (Window) this.dados.get(ReceitanetSPED.JANELA);
    }

    /**
     * Finaliza o envelope do arquivo do SPED.
     */
    @Override
    public final void finalizeEnvelope() {
        // Both calls compute the same digest and discard the result.
        calcularResumo();
        getFileHash();
    }

    /**
     * Informa se o arquivo pode ser assinado digitalmente.
     *
     * @return Sempre verdadeiro.
     */
    @Override
    public final boolean isCertifiable() {
        return true;
    }

    /**
     * Não há "nome legível" para o exercício em arquivos do SPED.
     *
     * @return Sempre retorna nulo.
     */
    @Override
    public final String getFileExercise() {
        return null;
    }

    /**
     * Obtém um mapa com todos os dados opcionais extras.
     *
     * @return Mapa contendo os dados opcionais extra.
     */
    @Override
    public final Map getExtraData() {
        final Map map = new HashMap();

        // Only non-typed keys that are Strings starting with "ext_" (in any case) and whose values
        // are Strings are copied, with the prefix removed.
        for (final Iterator it = this.dados.entrySet().iterator(); it.hasNext(); ) {
        	final Map.Entry entry = (Map.Entry) it.next();

	        // The middle disjunct is always satisfied once the key is a String, so it reduces to
	        // requiring a String value.
	        if (!ReceitanetSPED.MAPA_VALIDACAO_TIPOS.containsKey(entry.getKey())
	        	&& entry.getKey() instanceof String
	        	&& (!(entry.getKey() instanceof String) || (entry.getValue() instanceof String))
	        	&& ((String) entry.getKey()).toLowerCase().startsWith("ext_")) {
	        	map.put(EnvelopeDocument.stripExtPrefix((String) entry.getKey()), entry.getValue());
	        }
        }

        return map;
    }

    /**
     * Obtém o endereço do servidor configurado para o SPED.
     *
     * @return Endereço (DNS) do servidor para onde enviar o arquivo, ou nulo se não configurado.
     */
    @Override
    public final String getServer() {
        String servidor = Mensagens.getString("transmissao.sped.servidor");

        // A blank or whitespace-only configured value means no server is configured.
        if(servidor.trim().length() == 0) {
            servidor = null;
        }

        return servidor;
    }

    /**
     * Obtém a porta do servidor configurada para o SPED.
     *
     * @return Número da porta do servidor para onde enviar o arquivo.
     */
    @Override
    public final int getPort() {
        try {
            // A missing key yields the "!key!" marker from Mensagens, which fails parsing and is
            // reported as an invalid port.
            return Integer.parseInt(Mensagens.getString("transmissao.sped.servidor.porta"));
        } catch (final NumberFormatException e) {
        	throw new ErroInterno().withDetail("N\u00famero de porta inv\u00e1lido no endere\u00e7o do servidor.");
        }
    }
}
