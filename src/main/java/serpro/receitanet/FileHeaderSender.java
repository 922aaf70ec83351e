package serpro.receitanet;

import java.util.Iterator;
import java.util.Map;

/**
 * Mensagem do cabeçalho de um arquivo ('A'): os dados do recibo, do envio e da máquina do
 * cliente. Os dados do validador vão no fim da mensagem; quando não cabem nela, saem da mensagem
 * (que passa a informar os seus tamanhos) e são enviados depois, em blocos de dados, como os dois
 * conteúdos desta classe.
 */
public final class FileHeaderSender extends FieldMessage
{
	/** Limite de um campo e de uma mensagem, o mesmo de MessageCodec. */
	private static final int LIMITE = 64502;

	private final SocketTransport transporte;
	private final String endereco;
	private final Receipt recibo;
	private final boolean retomar;
	private final int restantes;

	private byte[] primeiroConteudo;
	private byte[] segundoConteudo;

	/**
	 * @param transporte Conexão com o servidor. Não pode ser {@code null}.
	 * @param endereco Endereço local da conexão.
	 * @param recibo Arquivo a transmitir.
	 * @param retomar Indicador de retomada do envio.
	 * @param restantes Quantidade de arquivos que ainda serão enviados depois deste.
	 */
	public FileHeaderSender(final SocketTransport transporte, final String endereco,
			final Receipt recibo, final boolean retomar, final int restantes)
	{
		super(transporte);
		this.transporte = transporte;
		this.endereco = endereco;
		this.recibo = recibo;
		this.retomar = retomar;
		this.restantes = restantes;
	}

	/** Monta e envia o cabeçalho. */
	@Override
	public final void execute()
	{
		sink.setCode((byte) 'A');

		sink.addString("ni", recibo.getNi());
		sink.addLong("tipoNi", recibo.getNiType().getCodigo(), 1);
		// Arquivos do SPED não têm nome nem sistema.
		if (recibo.isPrincipal())
		{
			sink.addString("nome", recibo.getName());
			sink.addString("sistema", recibo.getSystem());
		}
		sink.addString("uf", recibo.getUF());
		sink.addString("exercicio", recibo.getExercise());
		sink.addString("exercicioArquivo", recibo.getFileExercise());
		addInteger("tipoArquivo", recibo.getFileTypeCode());
		addInteger("anoCompetencia", recibo.getCompetenceYear());
		addInteger("periodoCompetencia", recibo.getPeriodCompetence());
		addInteger("versao", recibo.getVersion());
		sink.addLong("retificadora", recibo.getRectifier(), 4);
		sink.addLong("desenvolvimento", recibo.isDevelopment() ? 1 : 0, 1);
		sink.addLong("certificavel", recibo.isCertifiable() ? 1 : 0, 1);
		sink.addLong("controle", recibo.getControlNumber(), 8);
		sink.addLong("tamanho", recibo.getTotalLength(), 8);
		sink.addLong("inicioEnvelope", recibo.getEnvelopeStart(), 8);
		// Left out entirely when null, rather than sent as 0.
		if (recibo.getSignedLength() != null)
		{
			sink.addLong("tamanhoAssinado", recibo.getSignedLength().longValue(), 8);
		}
		// calcularResumo reads the whole transmitted stream, so this line costs a full pass over
		// the file.
		sink.addBytes("hash", recibo.calcularResumo());
		sink.addBytes("hashArquivo", recibo.getFileHash());
		sink.addLong("assinaturas", recibo.getSignatureCount(), 4);
		sink.addLong("restantes", restantes, 4);
		sink.addLong("retomar", retomar ? 1 : 0, 1);
		sink.addString("comentario", recibo.getComment());
		sink.addString("endereco", endereco);
		sink.addString("mac", transporte.getMacAddress());
		sink.addString("java", JavaVersion.getJavaInfo());

		// Campos extras, com o prefixo "ext_".
		final Map extras = recibo.getExtraData();
		// A null map adds nothing; each value is cast to String, so a non-String value fails with
		// ClassCastException.
		if (extras != null)
		{
			for (Iterator it = extras.entrySet().iterator(); it.hasNext();)
			{
				final Map.Entry extra = (Map.Entry) it.next();
				sink.addString("ext_" + extra.getKey(), (String) extra.getValue());
			}
		}

		// Os campos grandes vão por último, para poderem ser retirados.
		final byte[] dados = recibo.getValidatorData();
		final byte[] chave = recibo.getDadosValidadorChave();
		// The mark comes after every other field, so rollback drops only the two validator fields.
		sink.mark();
		// Each field must be under LIMITE by itself; the pair together can still overflow the
		// message, which isTooLarge catches.
		final boolean cabem = tamanho(dados) < LIMITE && tamanho(chave) < LIMITE;
		if (cabem)
		{
			sink.addBytes("dadosValidador", dados);
			sink.addBytes("chaveValidador", chave);
		}
		if (!cabem || sink.isTooLarge())
		{
			sink.rollback();
			// Null becomes an empty array, so once the fields are moved out hasNoContent is false
			// and both lengths are sent. Example: 70000 bytes of data and no key send lengths
			// 70000 and 0.
			this.primeiroConteudo = dados == null ? new byte[0] : dados;
			this.segundoConteudo = chave == null ? new byte[0] : chave;
			// O servidor lê os dois conteúdos dos blocos de dados seguintes por estes tamanhos.
			sink.addLong("tamanhoDadosValidador", this.primeiroConteudo.length, 8);
			sink.addLong("tamanhoChaveValidador", this.segundoConteudo.length, 8);
		}

		this.sendMessage(sink.toBytes());
	}

	private void addInteger(final String campo, final Integer valor)
	{
		// Null values are left out of the message instead of being sent as 0.
		if (valor != null)
		{
			sink.addLong(campo, valor.intValue(), 4);
		}
	}

	private static int tamanho(final byte[] conteudo)
	{
		return conteudo == null ? 0 : conteudo.length;
	}

	/** @return Se os dados do validador foram na própria mensagem (nada a enviar depois). */
	public final boolean hasNoContent()
	{
		// Also null before execute runs.
		return this.primeiroConteudo == null;
	}

	/** @return Dados do validador, a enviar depois do cabeçalho quando não couberam nele. */
	public final byte[] getFirstContent()
	{
		return this.primeiroConteudo;
	}

	/** @return Chave do validador, a enviar depois dos dados do validador. */
	public final byte[] getSecondContent()
	{
		return this.segundoConteudo;
	}
}
