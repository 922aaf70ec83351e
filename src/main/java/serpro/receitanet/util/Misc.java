package serpro.receitanet.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.Random;

/**
 * Funções utilitárias diversas.
 */
public final class Misc {

	/** Arquivo de configuração local, lido do diretório de trabalho. */
	private static final String ARQUIVO_INI = "recnet.ini";

	/** Maior número de controle: o controle é um CRC-32. */
	private static final long MAXIMO_CONTROLE_RFB = 0xFFFFFFFFL;

	private static final String LETRAS = "abcdefghijklmnopqrstuvwxyz";

	/**
	 * One instance is shared by every call of gerarStringAleatoria.
	 */
	private static final Random aleatorio = new Random();

	/**
	 * Retorna só os dígitos do texto; "2024-01-31 10:00:00" gera "20240131100000".
	 */
	public static String removerNaoDigitos(String texto) {
		StringBuffer buffer = new StringBuffer(texto.length());
		for (int i = 0; i < texto.length(); i++) {
			char c = texto.charAt(i);
			// Only ASCII 0 to 9 are kept; other characters, including non-ASCII digits, are
			// dropped.
			if (c >= '0' && c <= '9') {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	/**
	 * Completa o texto com zeros à esquerda até o tamanho indicado; um texto já maior fica como está.
	 * Por exemplo, "123" com tamanho 5 gera "00123".
	 */
	public static String preencherComZerosAEsquerda(String texto, int tamanho) {
		StringBuffer buffer = new StringBuffer(tamanho);
		// The loop does not run when the text is already at least tamanho long, so longer text is
		// never cut.
		for (int i = texto.length(); i < tamanho; i++) {
			buffer.append('0');
		}
		buffer.append(texto);
		return buffer.toString();
	}

	/**
	 * Lê o arquivo recnet.ini do diretório de trabalho (formato de Properties, ISO-8859-1).
	 *
	 * @return as entradas do arquivo; vazio se o arquivo não existir ou não puder ser lido.
	 */
	public static Properties lerRecnetIni() {
		Properties propriedades = new Properties();
		// user.dir is the working directory the program was started in.
		File arquivo = new File(System.getProperty("user.dir"), ARQUIVO_INI);
		if (arquivo.isFile()) {
			InputStream entrada = null;
			try {
				entrada = new BufferedInputStream(new FileInputStream(arquivo));
				// Properties.load(InputStream) reads the file as ISO-8859-1.
				propriedades.load(entrada);
			} catch (IOException e) {
				// o arquivo é opcional: o que não pôde ser lido fica com os valores padrão
			} finally {
				fechar(entrada);
			}
		}
		return propriedades;
	}

	/**
	 * Calcula o resumo (hash) de todo o fluxo, informando ao indicador os bytes já lidos.
	 * O fluxo não é fechado.
	 *
	 * @param algoritmo nome do algoritmo, por exemplo "MD5".
	 * @return o resumo, ou {@code null} se o usuário cancelar no indicador.
	 */
	public static byte[] calcularHash(String algoritmo, InputStream fluxo, IndicadorProgresso indicador)
			throws IOException, NoSuchAlgorithmException {
		MessageDigest resumo = MessageDigest.getInstance(algoritmo);
		byte[] buffer = new byte[8192];
		long total = 0;
		int lidos;
		while ((lidos = fluxo.read(buffer)) != -1) {
			resumo.update(buffer, 0, lidos);
			total += lidos;
			// Progress is reported after each block, and cancellation is checked only between
			// blocks. Up to 8192 more bytes may be read after the request, and the partial digest
			// is thrown away.
			indicador.setProgresso(total);
			if (indicador.foiCancelado()) {
				return null;
			}
		}
		return resumo.digest();
	}

	/**
	 * O número de controle da RFB é um CRC-32: vale de 0 a 0xFFFFFFFF.
	 */
	public static boolean eValidoControleRFB(long controle) {
		// Rejects negative values as well as values above 32 bits.
		return controle >= 0 && controle <= MAXIMO_CONTROLE_RFB;
	}

	/**
	 * Gera um texto de letras minúsculas sorteadas, com o tamanho indicado.
	 */
	public static String gerarStringAleatoria(int tamanho) {
		StringBuffer buffer = new StringBuffer(tamanho);
		for (int i = 0; i < tamanho; i++) {
			buffer.append(LETRAS.charAt(aleatorio.nextInt(LETRAS.length())));
		}
		return buffer.toString();
	}

	/**
	 * Grava todo o fluxo no arquivo, substituindo o seu conteúdo, e fecha os dois.
	 */
	public static void copy(InputStream entrada, File destino) throws IOException {
		OutputStream saida = null;
		try {
			saida = new FileOutputStream(destino);
			byte[] buffer = new byte[8192];
			int lidos;
			while ((lidos = entrada.read(buffer)) != -1) {
				saida.write(buffer, 0, lidos);
			}
			// Closing inside the try lets a failed close of the output, which can lose written
			// data, surface as an IOException. Setting saida to null keeps the finally from
			// closing it again.
			saida.close();
			saida = null;
		} finally {
			fechar(saida);
			fechar(entrada);
		}
	}

	/**
	 * Swallows close errors. It is used only after the data has been read, or when an earlier
	 * exception is already on its way out.
	 */
	private static void fechar(java.io.Closeable recurso) {
		if (recurso != null) {
			try {
				recurso.close();
			} catch (IOException e) {
				// nada a fazer: o recurso já foi usado
			}
		}
	}

	private Misc() {
		throw new UnsupportedOperationException("Nao instanciar.");
	}
}
