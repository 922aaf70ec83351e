package serpro.receitanet;

import java.io.File;
import java.io.InputStream;

/**
 * Estado de leitura que trata o cabeçalho do arquivo, separado dos demais.
 */
final class HeaderState implements EstadoLeitura {

	private HeaderReader leitor;
	private int tamanho;
	private InputStream stream;
	private LeitorComHash origem;

	public HeaderState(LeitorComHash leitorComHash, int tamanhoHeader) {
		origem = leitorComHash;
		stream = origem.origem;
		tamanho = tamanhoHeader;
	}

	@Override
	public final int ler() {
		if (leitor == null) {
			leitor = new HeaderReader(stream);

			// Decodificar dados no cabeçalho
			byte[] digitosNumerais = new byte[10];
			byte[] bytes = leitor.getHeader();
			// The ten-digit control number sits right after the first tamanho bytes; a shorter header is
			// corrupt.
			if (bytes.length < (10 + tamanho)) {
				// Dados ausentes
				throw new ValidationException("msg.erro.arquivo_invalido.arquivo_corrompido");
			}
			int origem = tamanho;
			for (int i = origem; i < origem + 10; i++) {
				byte atual = bytes[i];
				digitosNumerais[i - origem] = atual;
			}
			// The text is built with the platform charset, and parseLong rejects non-digits,
			// including spaces.
			String str = new String(digitosNumerais);
			try {
				this.origem.numeroControle = Long.parseLong(str);
			} catch (NumberFormatException e) {
				// Dados incorretos, não são dígitos numéricos
				throw new ValidationException("msg.erro.arquivo_invalido.arquivo_corrompido");
			}
			// Nome do arquivo em maiúsculas, com a base reduzida a 8 caracteres
			File arquivo = new File(this.origem.nomeArquivo);
			String upName = arquivo.getName().toUpperCase();
			// For example, "abcdefghij.txt" becomes "ABCDEFGH.TXT"; a name without a dot has no
			// extension, and a shorter base is kept whole.
			String nomeSemExt = upName.lastIndexOf('.') == -1 ? upName : upName.substring(0, upName.lastIndexOf('.'));
			String extensao = upName.substring(nomeSemExt.length());
			nomeSemExt = nomeSemExt.substring(0, Math.min(8, nomeSemExt.length()));
			String aux = nomeSemExt + extensao;
			leitor.setFileName(aux);
		}
		// Reads one header byte per call; calling again after the header ends is an internal
		// error.
		if (!leitor.isFinished())            
			return leitor.read();
		else
			throw new ErroInterno("EstadoHeader não devia mais ser o estado atual (tentou-se ler com este estado depois do header ter terminado).");
	}

	@Override
	public final EstadoLeitura proximo() {
		if (leitor == null)
			// Não li ainda, não estou pronto
			return this;
		if (!leitor.isFinished())
			// Não terminei ainda, não estou pronto
			return this;

		// Terminou o cabeçalho
		return new SignedEntryReader(origem);
	}

	@Override
	public final int disponiveis() {
		if (leitor == null)
			// não li ainda (não sei quantos)
			return 0;

		return leitor.available();
	}

}
