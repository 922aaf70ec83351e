/*
 * Stand-in for the receiving server of the declarations: it listens on localhost, speaks the
 * client's transmission protocol (opening, TLS or AES session, frames, messages), checks what it
 * receives against the file header and answers from it, with a receipt built from the received
 * header and data.
 */
package servidor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import serpro.receitanet.CipherStream;
import serpro.receitanet.Mensagens;
import serpro.receitanet.MessageCodec;
import serpro.receitanet.util.Conversoes;

/**
 * Servidor de recepção simulado. Uso: java servidor.ServidorSimulado [porta] [-seguro] [-fechado]
 * [-chaves arquivo.jks]. Sem porta, usa a configuração transmissao.servidor.porta.
 */
public final class ServidorSimulado implements Runnable {

	private static final String SENHA = "servidor";

	private static final String APELIDO = "servidor";

	/** Recusa de conexão quando o servidor está fechado (-fechado). */
	private static final String TEXTO_FECHADO = "0101.O período de recepção está encerrado. Tente novamente mais tarde.";

	private int porta;

	private boolean seguro;

	private boolean fechado;

	private String arquivoChaves = "stubs/servidor.jks";

	private KeyStore chaves;

	private ServerSocket servidor;

	private Thread thread;

	/** conexões abertas, fechadas por stop. */
	private final Set abertas = new HashSet();

	/**
	 * declarações cujos recibos foram enviados: NI + "/" + número de controle (do SPED, o resumo)
	 * -> recibo.
	 */
	private final Map recebidas = new HashMap();

	/** envios interrompidos: NI + "/" + número de controle -> Parcial. */
	private final Map parciais = new HashMap();

	/**
	 * @param porta porta em localhost; 0 escolhe uma livre (veja getPorta).
	 * @param opcoes "-seguro" (sessão AES), "-fechado" (recusa toda conexão), "-chaves" seguido do
	 *            key store do servidor (padrão stubs/servidor.jks).
	 */
	public ServidorSimulado(int porta, String[] opcoes) {
		this.porta = porta;
		for (int i = 0; i < opcoes.length; i++) {
			if ("-seguro".equals(opcoes[i])) {
				this.seguro = true;
			} else if ("-fechado".equals(opcoes[i])) {
				this.fechado = true;
			} else if ("-chaves".equals(opcoes[i]) && i + 1 < opcoes.length) {
				this.arquivoChaves = opcoes[++i];
			} else {
				throw new IllegalArgumentException("Opção desconhecida: " + opcoes[i]);
			}
		}
	}

	/** Abre a porta e atende em segundo plano. */
	public synchronized void start() throws IOException, GeneralSecurityException {
		this.chaves = KeyStore.getInstance("JKS");
		InputStream is = new FileInputStream(this.arquivoChaves);
		try {
			this.chaves.load(is, SENHA.toCharArray());
		} finally {
			is.close();
		}
		this.servidor = new ServerSocket(this.porta, 50, InetAddress.getByName("localhost"));
		this.porta = this.servidor.getLocalPort();
		this.thread = new Thread(this, "ServidorSimulado:" + this.porta);
		this.thread.setDaemon(true);
		this.thread.start();
	}

	/** Fecha a porta e as conexões abertas, e espera o fim do atendimento. */
	public void stop() {
		try {
			this.servidor.close();
			synchronized (this.abertas) {
				for (Iterator it = this.abertas.iterator(); it.hasNext();) {
					((Socket) it.next()).close();
				}
			}
			this.thread.join();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** @return a porta em que o servidor ouve. */
	public int getPorta() {
		return this.porta;
	}

	/** Laço de aceitação: cada conexão é atendida na sua própria thread. */
	public void run() {
		while (!this.servidor.isClosed()) {
			final Socket s;
			try {
				s = this.servidor.accept();
			} catch (IOException e) {
				// a porta foi fechada por stop
				return;
			}
			Thread t = new Thread(new Runnable() {
				public void run() {
					atender(s);
				}
			}, "ServidorSimulado-conexao");
			t.setDaemon(true);
			t.start();
		}
	}

	private void atender(Socket s) {
		synchronized (this.abertas) {
			this.abertas.add(s);
		}
		try {
			s.setSoTimeout(2 * 60 * 1000);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			// abertura: o byte 1 e a data do cliente, 14 dígitos
			if (in.read() != 1) {
				throw new IOException("Abertura de conexão desconhecida.");
			}
			new DataInputStream(in).readFully(new byte[14]);
			byte[] data = Conversoes.bytesFromString(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			Cipher cifra = null;
			if (this.fechado) {
				byte[] texto = Conversoes.bytesFromString(TEXTO_FECHADO);
				out.write(0);
				out.write(texto.length);
				out.write(texto);
				out.flush();
				return;
			} else if (this.seguro) {
				out.write(0x67);
				out.write(data);
				out.flush();
				// [tamanho (2 bytes)][RSA(chave AES + IV de 16 bytes)]
				DataInputStream din = new DataInputStream(in);
				byte[] bloco = new byte[din.readUnsignedShort()];
				din.readFully(bloco);
				byte[] sessao = CipherStream.decryptRsa(bloco,
						(PrivateKey) this.chaves.getKey(APELIDO, SENHA.toCharArray()));
				SecretKeySpec chave = new SecretKeySpec(sessao, 0, sessao.length - 16, "AES");
				IvParameterSpec iv = new IvParameterSpec(sessao, sessao.length - 16, 16);
				Cipher decifra = Cipher.getInstance("AES/CBC/PKCS5Padding");
				decifra.init(Cipher.DECRYPT_MODE, chave, iv);
				cifra = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cifra.init(Cipher.ENCRYPT_MODE, chave, iv);
				in = new EntradaCifrada(in, decifra);
			} else {
				out.write(0x45);
				out.write(data);
				out.flush();
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(this.chaves, SENHA.toCharArray());
				SSLContext contexto = SSLContext.getInstance("TLS");
				contexto.init(kmf.getKeyManagers(), null, null);
				SSLSocket ssl = (SSLSocket) contexto.getSocketFactory().createSocket(s, null, true);
				ssl.startHandshake();
				in = ssl.getInputStream();
				out = ssl.getOutputStream();
			}
			new Sessao(new DataInputStream(in), out, cifra).receber();
		} catch (Exception e) {
			if (!this.servidor.isClosed()) {
				System.err.println("ServidorSimulado: conexão encerrada: " + e);
			}
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				// nada a fazer
			}
			synchronized (this.abertas) {
				this.abertas.remove(s);
			}
		}
	}

	/** Dados já recebidos de um envio interrompido, com o resumo que o cabeçalho anunciou. */
	private static final class Parcial {
		final byte[] resumo;
		final ByteArrayOutputStream dados;

		Parcial(byte[] resumo, ByteArrayOutputStream dados) {
			this.resumo = resumo;
			this.dados = dados;
		}
	}

	/** Uma conexão já aberta: lê os quadros do cliente e responde. */
	private final class Sessao {
		private final DataInputStream in;
		private final OutputStream out;
		/** cifra AES da sessão segura; null sob TLS. */
		private final Cipher cifra;

		Sessao(DataInputStream in, OutputStream out, Cipher cifra) {
			this.in = in;
			this.out = out;
			this.cifra = cifra;
		}

		/**
		 * Para cada arquivo: cabeçalho, conteúdos grandes, assinaturas, posição, dados, conferência;
		 * depois do último, um ServerResponse por arquivo.
		 */
		void receber() throws IOException, GeneralSecurityException {
			List respostas = new ArrayList();
			// recibos dos arquivos desta conexão, registrados em recebidas quando são enviados
			Map recibos = new HashMap();
			byte[] quadro;
			while ((quadro = lerQuadro()) != null) {
				MessageCodec codec = new MessageCodec();
				String[] textos = { "NI", "NOME" };
				String[] numeros = { "CONTROLE", "TAMANHO", "ASSINATURAS", "RESTANTES", "TAMANHODADOSVALIDADOR",
						"TAMANHOCHAVEVALIDADOR" };
				for (int i = 0; i < textos.length; i++) {
					codec.registerType(textos[i], 0);
				}
				for (int i = 0; i < numeros.length; i++) {
					codec.registerType(numeros[i], 5);
				}
				codec.registerType("HASH", 1);
				byte[] mensagem = mensagem(quadro, 'A');
				Map cabecalho = codec.parse(mensagem);
				String ni = (String) cabecalho.get("NI");
				long controle = numero(cabecalho, "CONTROLE");
				long tamanho = numero(cabecalho, "TAMANHO");
				byte[] resumo = (byte[]) cabecalho.get("HASH");
				// dados e chave do validador que não couberam no cabeçalho
				lerDados(numero(cabecalho, "TAMANHODADOSVALIDADOR"), new ByteArrayOutputStream());
				lerDados(numero(cabecalho, "TAMANHOCHAVEVALIDADOR"), new ByteArrayOutputStream());
				long assinaturas = numero(cabecalho, "ASSINATURAS");
				for (long i = 0; i < assinaturas; i++) {
					mensagem(lerQuadro(), 'B');
				}

				// arquivos do SPED não têm número de controle (-1): o resumo dos dados os distingue
				String chave = ni + "/" + (controle == -1 ? Conversoes.hexStringFromBytes(resumo) : String.valueOf(controle));
				ByteArrayOutputStream dados = new ByteArrayOutputStream();
				synchronized (ServidorSimulado.this) {
					if (recebidas.containsKey(chave) || recibos.containsKey(chave)) {
						// a recusa traz de novo o recibo da entrega anterior, a gravar ao lado da
						// declaração (LOCAL_ARQ 0)
						recusar("0201.A declaração do NI " + ni + " com número de controle " + controle
								+ " já foi recebida.", (byte[]) recebidas.get(chave));
						return;
					}
					// retomada: a parte já recebida do mesmo arquivo
					Parcial p = (Parcial) parciais.remove(chave);
					if (p != null && Arrays.equals(p.resumo, resumo) && p.dados.size() <= tamanho) {
						dados = p.dados;
					}
				}
				MessageCodec posicao = new MessageCodec();
				posicao.setCode((byte) 0x01);
				posicao.addLong("posicao", dados.size(), 8);
				enviar(posicao);
				try {
					lerDados(tamanho - dados.size(), dados);
				} catch (IOException e) {
					synchronized (ServidorSimulado.this) {
						parciais.put(chave, new Parcial(resumo, dados));
					}
					throw e;
				}

				byte[] recebido = dados.toByteArray();
				byte[] md5 = MessageDigest.getInstance("MD5").digest(recebido);
				if (recebido.length != tamanho || !Arrays.equals(md5, resumo)) {
					recusar("0202.O arquivo recebido não confere com o resumo informado. Transmita-o novamente.", null);
					return;
				}
				byte[] recibo = recibo(cabecalho, recebido, md5, assinaturas > 0);
				recibos.put(chave, recibo);
				respostas.add(resposta(recibo, md5, assinaturas > 0));

				if (numero(cabecalho, "RESTANTES") > 0) {
					MessageCodec proximo = new MessageCodec();
					proximo.setCode((byte) 0x06);
					enviar(proximo);
				} else {
					// o último arquivo: um recibo por arquivo, RECIBOS_RESTANTES até 0
					synchronized (ServidorSimulado.this) {
						recebidas.putAll(recibos);
					}
					recibos.clear();
					for (int i = 0; i < respostas.size(); i++) {
						MessageCodec r = (MessageCodec) respostas.get(i);
						r.addLong("recibos_restantes", respostas.size() - 1 - i, 4);
						enviar(r);
					}
					respostas.clear();
				}
			}
		}

		/** @return o número do recibo, tirado do MD5 dos dados: "12.34.56.78.90". */
		private String numeroRecibo(byte[] md5) {
			String numero = new BigInteger(1, md5).mod(BigInteger.TEN.pow(10)).toString();
			while (numero.length() < 10) {
				numero = "0" + numero;
			}
			return numero.substring(0, 2) + "." + numero.substring(2, 4) + "." + numero.substring(4, 6) + "."
					+ numero.substring(6, 8) + "." + numero.substring(8);
		}

		/** @return o recibo de um arquivo conferido, feito do cabeçalho e dos dados que chegaram. */
		private byte[] recibo(Map cabecalho, byte[] recebido, byte[] md5, boolean assinado) {
			String hexa = Conversoes.hexStringFromBytes(md5);
			String numero = numeroRecibo(md5);
			String nome = (String) cabecalho.get("NOME");
			String recibo = "RECIBO DE ENTREGA\r\n"
					+ "NI: " + cabecalho.get("NI") + "\r\n"
					+ "Nome: " + (nome == null ? "" : nome) + "\r\n"
					+ "Número de controle: " + cabecalho.get("CONTROLE") + "\r\n"
					+ "Tamanho: " + recebido.length + " bytes\r\n"
					+ "MD5: " + hexa + "\r\n"
					+ "Recibo nº: " + numero + "\r\n"
					+ "Recebido em: " + new SimpleDateFormat("dd/MM/yyyy 'às' HH:mm:ss").format(new Date()) + "\r\n"
					+ "Assinado digitalmente: " + (assinado ? "sim" : "não") + "\r\n";
			return Conversoes.bytesFromString(recibo);
		}

		/** Monta o ServerResponse de um arquivo conferido, com o seu recibo. */
		private MessageCodec resposta(byte[] recibo, byte[] md5, boolean assinado) {
			MessageCodec r = new MessageCodec();
			r.setCode((byte) 0x04);
			r.addLong("tipo_rec", 2, 1);
			r.addLong("assinado", assinado ? 1 : 0, 1);
			r.addLong("extracao", 0, 1);
			r.addBytes("arquivo", recibo);
			r.addString("texto", "Declaração recebida com sucesso. Recibo nº " + numeroRecibo(md5) + ".");
			return r;
		}

		/** Envia a recusa (FileTransfer) "CODIGO.texto", com um arquivo a gravar se não for null. */
		private void recusar(String texto, byte[] arquivo) throws IOException, GeneralSecurityException {
			MessageCodec m = new MessageCodec();
			m.setCode((byte) 0x03);
			m.addLong("subtipo", 0, 1);
			m.addString("texto", texto);
			m.addLong("local_arq", 0, 1);
			m.addBytes("arq", arquivo);
			enviar(m);
		}

		/** @return um campo numérico do cabeçalho; 0 quando ausente. */
		private long numero(Map cabecalho, String campo) {
			Long valor = (Long) cabecalho.get(campo);
			return valor == null ? 0 : valor.longValue();
		}

		/** @return a mensagem de um quadro, que deve ter a tag 1 e o código dado. */
		private byte[] mensagem(byte[] quadro, char codigo) throws IOException {
			if (quadro == null || quadro[0] != 1 || quadro.length < 2 || quadro[1] != codigo) {
				throw new IOException("Esperada a mensagem '" + codigo + "'.");
			}
			return Arrays.copyOfRange(quadro, 1, quadro.length);
		}

		/** Lê blocos de dados (tag 0) até juntar mais quantos bytes em destino. */
		private void lerDados(long quantos, ByteArrayOutputStream destino) throws IOException {
			long fim = destino.size() + quantos;
			while (destino.size() < fim) {
				byte[] quadro = lerQuadro();
				if (quadro == null) {
					throw new EOFException("A conexão caiu durante o envio.");
				}
				if (quadro[0] != 0) {
					throw new IOException("Esperado um bloco de dados.");
				}
				destino.write(quadro, 1, quadro.length - 1);
			}
		}

		/**
		 * Lê um quadro [canal][tamanho (2 bytes)][tag][conteúdo]; o canal 1 traz o conteúdo
		 * comprimido (zlib).
		 *
		 * @return [tag][conteúdo], ou null se a conexão terminou entre quadros.
		 */
		private byte[] lerQuadro() throws IOException {
			int canal = this.in.read();
			if (canal == -1) {
				return null;
			}
			byte[] conteudo = new byte[this.in.readUnsignedShort()];
			int tag = this.in.readUnsignedByte();
			this.in.readFully(conteudo);
			if (canal == 1) {
				Inflater inflater = new Inflater();
				inflater.setInput(conteudo);
				ByteArrayOutputStream saida = new ByteArrayOutputStream();
				byte[] buffer = new byte[65536];
				try {
					while (!inflater.finished()) {
						int n = inflater.inflate(buffer);
						if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
							throw new IOException("Quadro comprimido incompleto.");
						}
						saida.write(buffer, 0, n);
					}
				} catch (DataFormatException e) {
					throw new IOException("Quadro comprimido inválido.", e);
				} finally {
					inflater.end();
				}
				conteudo = saida.toByteArray();
			} else if (canal != 0) {
				throw new IOException("Canal desconhecido: " + canal);
			}
			byte[] quadro = new byte[conteudo.length + 1];
			quadro[0] = (byte) tag;
			System.arraycopy(conteudo, 0, quadro, 1, conteudo.length);
			return quadro;
		}

		/**
		 * Envia uma mensagem no canal 0: [0][tamanho][1][mensagem]; na sessão segura o quadro vai
		 * como um bloco cifrado [tamanho (2 bytes)][AES(quadro)].
		 */
		private void enviar(MessageCodec mensagem) throws IOException, GeneralSecurityException {
			byte[] m = mensagem.toBytes();
			byte[] quadro = new byte[m.length + 4];
			quadro[1] = (byte) (m.length >> 8);
			quadro[2] = (byte) m.length;
			quadro[3] = 1;
			System.arraycopy(m, 0, quadro, 4, m.length);
			if (this.cifra != null) {
				quadro = this.cifra.doFinal(quadro);
				this.out.write(quadro.length >> 8);
				this.out.write(quadro.length);
			}
			this.out.write(quadro);
			this.out.flush();
		}
	}

	/** Lê os blocos [tamanho (2 bytes)][AES(bytes)] da sessão segura e entrega os bytes decifrados. */
	private static final class EntradaCifrada extends InputStream {
		private final DataInputStream in;
		private final Cipher decifra;
		private byte[] bloco = new byte[0];
		private int posicao;

		EntradaCifrada(InputStream in, Cipher decifra) {
			this.in = new DataInputStream(in);
			this.decifra = decifra;
		}

		public int read() throws IOException {
			while (this.posicao == this.bloco.length) {
				int alto = this.in.read();
				if (alto == -1) {
					return -1;
				}
				byte[] cifrado = new byte[(alto << 8) | this.in.readUnsignedByte()];
				this.in.readFully(cifrado);
				try {
					this.bloco = this.decifra.doFinal(cifrado);
				} catch (GeneralSecurityException e) {
					throw new IOException("Bloco cifrado inválido.", e);
				}
				this.posicao = 0;
			}
			return this.bloco[this.posicao++] & 0xFF;
		}
	}

	public static void main(String[] args) throws Exception {
		int porta;
		String[] opcoes = args;
		if (args.length > 0 && !args[0].startsWith("-")) {
			porta = Integer.parseInt(args[0]);
			opcoes = Arrays.copyOfRange(args, 1, args.length);
		} else {
			porta = Integer.parseInt(Mensagens.getString("transmissao.servidor.porta").trim());
		}
		ServidorSimulado servidor = new ServidorSimulado(porta, opcoes);
		servidor.start();
		System.out.println("Servidor simulado em localhost:" + servidor.getPorta());
		servidor.thread.join();
	}
}
