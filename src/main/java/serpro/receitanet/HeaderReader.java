package serpro.receitanet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lê uma entrada do arquivo de declaração. O construtor lê de imediato a linha de cabeçalho (até o
 * LF); depois read entrega, um byte por vez, o cabeçalho, o fim de linha (rodapé) e os dados da
 * entrada, na ordem em que estão no arquivo.
 * <p>
 * Só uma entrada "#NN" que não seja "#01" (cabeçalho do arquivo) nem "#99" (trailer) tem dados: o
 * tamanho deles são os 10 dígitos logo após "#NN". Um cabeçalho sem '#' (leiaute antigo do
 * cabeçalho do arquivo) também não tem dados.
 */
final class HeaderReader {

	private InputStream origem;

	// Bytes da linha antes do fim de linha.
	private byte[] cabecalho;

	// Fim de linha: CR LF ou LF.
	private byte[] rodape;

	// Total de bytes da entrada: cabeçalho, rodapé e dados.
	private long tamanhoEntrada;

	// Bytes já entregues por read.
	private long entregues;

	// Nome 8.3 do arquivo, citado no detalhe dos erros.
	private String nomeArquivo;

	/**
	 * The header line is read here, so construction itself can throw; nomeArquivo is still null at
	 * this point, so these errors carry a null detail.
	 */
	HeaderReader(InputStream origem) {
		this.origem = origem;
		ByteArrayOutputStream linha = new ByteArrayOutputStream();
		int b = lerOrigem();
		while (b != '\n') {
			// O arquivo terminou dentro do cabeçalho.
			if (b == -1)
				throw corrompido();
			linha.write(b);
			b = lerOrigem();
		}
		byte[] bytes = linha.toByteArray();
		int fim = bytes.length;
		// A trailing CR is stripped from the header and kept in rodape, so read reproduces the
		// original bytes exactly.
		if (fim > 0 && bytes[fim - 1] == '\r')
			fim--;
		cabecalho = new byte[fim];
		System.arraycopy(bytes, 0, cabecalho, 0, fim);
		rodape = (fim < bytes.length) ? new byte[] { '\r', '\n' } : new byte[] { '\n' };
		tamanhoEntrada = cabecalho.length + rodape.length + lerTamanhoDados();
	}

	private long lerTamanhoDados() {
		// Example: "#020000001234" declares 1234 data bytes; "#01", "#99", lines shorter than 3
		// bytes and lines without a leading '#' declare none.
		if (cabecalho.length < 3 || cabecalho[0] != '#' || isTipo('0', '1') || isTipo('9', '9'))
			return 0;
		// A data entry needs "#NN" plus 10 digits, so at least 13 bytes.
		if (cabecalho.length < 13)
			throw corrompido();
		long tamanho = 0;
		for (int i = 3; i < 13; i++) {
			int c = cabecalho[i];
			if (c < '0' || c > '9')
				throw corrompido();
			// Ten digits at most, so the total stays below 10^10: it fits a long but can exceed
			// int.
			tamanho = tamanho * 10 + (c - '0');
		}
		return tamanho;
	}

	private boolean isTipo(char dezena, char unidade) {
		return cabecalho.length >= 3 && cabecalho[0] == '#' && cabecalho[1] == dezena && cabecalho[2] == unidade;
	}

	private int lerOrigem() {
		try {
			return origem.read();
		} catch (IOException e) {
			throw new FileReadException(e).withDetail(nomeArquivo);
		}
	}

	private ErroReceitanet corrompido() {
		return new CorruptedEntryException("msg.erro.arquivo_invalido.arquivo_corrompido").withDetail(nomeArquivo);
	}

	/**
	 * @return os bytes da linha de cabeçalho, sem o fim de linha
	 */
	byte[] getHeader() {
		return cabecalho;
	}

	/**
	 * @return o fim de linha do cabeçalho (CR LF ou LF)
	 */
	byte[] getExtraBytes() {
		return rodape;
	}

	int getHeaderLength() {
		return cabecalho.length;
	}

	/**
	 * @return o próximo byte da entrada (cabeçalho, rodapé, dados), ou -1 se ela terminou
	 */
	int read() {
		if (isFinished())
			return -1;
		// The position advances before the source is read, so a byte is counted even when its read
		// throws.
		long posicao = entregues++;
		if (posicao < cabecalho.length)
			return cabecalho[(int) posicao] & 0xFF;
		posicao -= cabecalho.length;
		if (posicao < rodape.length)
			return rodape[(int) posicao] & 0xFF;
		int b = lerOrigem();
		// O arquivo terminou dentro dos dados da entrada.
		if (b == -1)
			throw corrompido();
		return b;
	}

	boolean isFinished() {
		return entregues >= tamanhoEntrada;
	}

	/**
	 * @return quantos bytes da entrada ainda faltam entregar
	 */
	int available() {
		// Capped because the declared data size can exceed Integer.MAX_VALUE.
		return (int) Math.min(tamanhoEntrada - entregues, Integer.MAX_VALUE);
	}

	/**
	 * @return se a entrada é o trailer ("#99"), cujos 10 últimos bytes são o CRC
	 */
	boolean isTrailer() {
		return isTipo('9', '9');
	}

	/**
	 * @return se a entrada é o corpo da declaração ("#02")
	 */
	boolean isCorpoLido() {
		return isTipo('0', '2');
	}

	void setFileName(String nomeArquivo) {
		this.nomeArquivo = nomeArquivo;
	}
}
