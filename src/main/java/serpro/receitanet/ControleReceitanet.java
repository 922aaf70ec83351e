package serpro.receitanet;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import serpro.receitanet.envelope.Envelope;
import serpro.receitanet.envelope.ExcecaoEnvelope;

/**
 * Entry point for submissions; every public send method converts failures into status codes and
 * messages instead of propagating them, except Error.
 */
public class ControleReceitanet implements Receitanet, ReceitanetSPED {

	/** Determina se devemos exibir dialogos de confirmacao. */
	private boolean exibirConfirmacao = true;
	/** Barra de progresso. */
	private ProgressMonitor progresso = null;
	/** Determina se houve tentativa de transmissao */
	private boolean emTransmissao = false;
	
	/** Nome do log. */
	private final static File nomeLog = 
		new File(ConfigPaths.getConfigDir(), Mensagens.getString("receitanet.config.logFile"));
	
	/** Logger padrão do Receitanet. */
	public static final Logger LOGGER = Logger.getLogger("serpro.receitanet");

	/**
	 * Inicializa o LOGGER, vinculando-o ao nomeLog.
	 */
	static {
		// Runs once at class load; if the log file cannot be opened the program keeps running with
		// only the default handlers.
		LOGGER.setLevel(Level.INFO);
		try {
			FileHandler fh = new FileHandler(nomeLog.getAbsolutePath());
			LOGGER.addHandler(fh);
		} catch (IOException e) {
			System.err.println("Log desabilitado.");
			e.printStackTrace();
		}
	}
	
	/**
	 * Abre o arquivo indicado. Recusa cópias de segurança (.DBK). Se o arquivo
	 * for um envelope, cria um EnvelopeDocument; caso contrário, trata-o como
	 * arquivo de declaração.
	 * 
	 * @see java.io.File#exists()
	 * @see java.io.File#isDirectory()
	 * @see java.io.File#length()
	 * @see java.io.File#getName()
	 * 
	 * @param file
	 *            o arquivo a ser lido
	 * @param componentePai
	 *            a janela usada pela interface
	 * @return o recibo do arquivo aberto
	 * @throws ServiceException 
	 *            se houver falha na leitura do arquivo
	 */
	public final Receipt abrirArquivo(File file, Window componentePai) {
		
		validarArquivo(file);
		
		// Checked after validarArquivo, so a null or missing file is reported before the
		// backup-copy rule.
		if (file.getName().toUpperCase().endsWith(".DBK"))
			throw new VerificationException("msg.erro.arquivo_invalido.copia_seguranca");
		
		Receipt reciboArquivo = null;
		Envelope e = new Envelope();
		try {
			// Envelope detection decides the Receipt type; any file that does not import as an
			// envelope is treated as a declaration file.
			if (e.importar(file)) {
				reciboArquivo = new EnvelopeDocument(file, componentePai);
			} else {
				reciboArquivo = new ArquivoDeclaracao(file, componentePai, 
						ProgressMonitor.create(componentePai));
			}
		} catch (IOException ex) {
			throw new ServiceException("msg.erro.leitura_arquivo", ex);
		} catch (ExcecaoEnvelope ex) {
			throw new ServiceException("msg.erro.leitura_arquivo", ex);
		}
		
		// Checked after the Receipt is built because the development flag comes from its content.
		validarDeclaracao(reciboArquivo);
		return reciboArquivo;
	}
	
	/**
	 * Valida declaração. Garante: - Não está com bloqueio Java. - Não é versão
	 * de desenvolvimento se estamos gerando produção.
	 * 
	 * @param recibo
	 *            a declaração a ser checada
	 */
	private void validarDeclaracao(Receipt recibo) {
		if (recibo.isBloqueioJava())
			throw new ServiceException("controle.erro.bloqueio_java");
		boolean isDesenv = recibo.isDevelopment();
		// Development-version files are refused only in production builds.
		if (Mensagens.getBoolean("build.producao") && isDesenv) {
			throw new VerificationException("msg.erro.arquivo_invalido.versao_desenv").asSevere();
		}
	}
	
	/**
	 * Valida o arquivo onde estão as informações sobre a declaração.
	 * 
	 * @param file
	 *            o arquivo a ser checado
	 */
	private static void validarArquivo(File file) {
		// Order matters: null first, then existence, directory and empty, each with its own
		// message key.
		if (file == null) {
			throw new VerificationException("msg.erro.arquivo_invalido.arquivo_inexistente");
		}
		if (!file.exists()) {
			throw new VerificationException("msg.erro.arquivo_invalido.arquivo_inexistente");
		}
		if (file.isDirectory()) {
			throw new VerificationException("msg.erro.arquivo_invalido.arquivo_diretorio");
		}
		if (file.length() == 0) {
			throw new VerificationException("msg.erro.arquivo_invalido.arquivo_corrompido");
		}		
	}

	@Override
	public int enviarSPED(Map parametros, StringBuffer buffer) {
		List mensagens = new ArrayList();
		List retornos = new ArrayList();
		int situacao = enviarSPED(Collections.singletonList(parametros), mensagens, retornos);
		// The list holds exactly one entry after the call, so index 0 always exists; a null
		// message or a null buffer (allowed by ReceitanetSPED) appends nothing.
		if (buffer != null && mensagens.get(0) != null) {
			buffer.append((String) mensagens.get(0));
		}
		return situacao;
	}

	@Override
	public int enviarSPED(List parametros, List mensagens, List retornos) {
		if (mensagens == null) {
			throw new IllegalArgumentException("A lista que conterá as mensagens não pode ser nula.");
		}
		if (retornos == null) {
			throw new IllegalArgumentException("A lista que conterá os retornos não pode ser nulo.");
		}
		// An empty list is refused because the window is taken from the last entry after the loop.
		if (parametros == null || parametros.size() < 1) {
			throw new IllegalArgumentException("A lista de parâmetros não pode ser nula ou vazia.");
		}
		List tipos = new ArrayList();
		String[] pmensagens = new String[parametros.size()];
		Integer[] pretornos = new Integer[parametros.size()];
		// Declared outside try so the catch knows which map failed.
		int index = 0;
		try {
			Map lastMap = null;
			// Set before validation so the flag is true for the rest of the object's life once any
			// send starts.
			emTransmissao = true;
			List reciboArquivos = new ArrayList();
			Receipt reciboArquivo = null;
			for (Iterator i = parametros.iterator(); i.hasNext(); index++) {
				lastMap = (Map) i.next();
				reciboArquivo = new ArquivoSped(lastMap);
				validarArquivo(reciboArquivo.getArquivo());
				validarDeclaracao(reciboArquivo);
				// Every entry gets type 0, so SPED submissions are never signed here.
				tipos.add(Integer.valueOf(NAO_ASSINAR));
				reciboArquivos.add(reciboArquivo);
			}
			// Only the last entry's window is used for the whole batch.
			Window janela = reciboArquivo.getJanela();
			serpro.receitanet.gui.Mensagens.setJanela(janela);
			int situacao = enviarLote(janela, reciboArquivos, tipos, pmensagens, pretornos);
			mensagens.addAll(Arrays.asList(pmensagens));
			retornos.addAll(Arrays.asList(pretornos));
			return situacao;
		} catch (Throwable t) {
			// Validation failures land here, charged to the failing map; the message and status
			// arrays stay the same length as the input.
			tratarErroLote(t instanceof Error ? t : new CodedException(t, index), pmensagens, pretornos);
			mensagens.addAll(Arrays.asList(pmensagens));
			retornos.addAll(Arrays.asList(pretornos));
		}
		return 1;
	}

	/**
	 * Trata erro lançado pelo Receitanet a partir do throwable t. Atualiza erro
	 * no StringBuffer, que deve ser apresentado ao usuário.
	 * 
	 * @param t
	 *            O erro a tratar. Pode ser erro ou exceção.
	 * @param mensagem
	 *            A mensagem de erro que será mostrada ao usuário.
	 * @return sempre 1; instâncias de Error são registradas e relançadas.
	 */
	private static int tratarErro(final Throwable t, final StringBuffer mensagem) {
		// Errors are logged and rethrown; only Exceptions become a status of 1.
		if (t instanceof Error) {
			LOGGER.log(Level.SEVERE, "ERRO!\nHouve a seguinte falha ao executar o Receitanet:\n", t);
			throw (Error) t;
		}
		// Rethrowing lets the catch blocks dispatch by type; order matters because
		// ErroCancelamento and ErroInterno must be caught before ErroReceitanet.
		try {
			throw (Exception) t;
		} catch (ErroCancelamento rc) {
			// Cancellations are not logged, only shown.
			mensagem.append(rc.getMessage());
		} catch (ErroInterno ri) {
			mensagem.append(Mensagens.getString("controle.erro.erro_interno"));
			ri.registrarLog();
		} catch (ErroReceitanet re) {
			mensagem.append(re.getMessage());
			re.registrarLog();
		} catch (RuntimeException e) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(stringWriter);
			e.printStackTrace(writer);
			LOGGER.severe("Ocorreu uma exceção não chechada que vazou.\n" + e.getMessage() + "\n" + stringWriter);
			mensagem.append(Mensagens.getString("controle.erro.erro_interno"));
		} catch (Exception e) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(stringWriter);
			e.printStackTrace(writer);
			LOGGER.severe("Ocorreu uma exceção chechada que vazou.\n" + e.getMessage() + "\n" + stringWriter);
			mensagem.append(Mensagens.getString("controle.erro.erro_interno"));
		} 
		return 1;
	}

	/**
	 * Trata erro de um envio em lote. As declarações anteriores ao índice do
	 * erro ficam com situação 0, a do erro com 1 e as seguintes com -1.
	 * 
	 * @return sempre 1; instâncias de Error são registradas e relançadas.
	 */
	private static int tratarErroLote(final Throwable t, final String[] mensagem, final Integer[] situacao) {
		// For a batch of 4 failing at index 2, statuses become 0, 0, 1, -1.
		if (t instanceof Error) {
			LOGGER.log(Level.SEVERE, "ERRO!\nHouve a seguinte falha ao executar o Receitanet:\n", t);
			throw (Error) t;
		}
		Exception ex = (Exception) t;
		// Exceptions that are not ErroReceitanet are charged to index 0 and leave the other
		// statuses null.
		int indice = 0;
		if (ex instanceof ErroReceitanet) {
			indice = ((ErroReceitanet) ex).getCode();
			for (int i = 0; i < situacao.length; i++) {
				if (i < indice) {
					situacao[i] = 0;
				} else if (i > indice) {
					situacao[i] = -1;
				}
			}
			if (ex instanceof CodedException) {
				// CodedException only carries the index, so the wrapped cause chooses the message;
				// its cause must be an Exception or this cast fails.
				ex = (Exception) ((CodedException) ex).getCause();
			}
		}
		situacao[indice] = 1;
		try {
			throw ex;
		} catch (ErroCancelamento rc) {
			mensagem[indice] = rc.getMessage();
		} catch (ErroInterno ri) {
			mensagem[indice] = Mensagens.getString("controle.erro.erro_interno");
			ri.registrarLog();
		} catch (ErroReceitanet re) {
			mensagem[indice] = re.getMessage();
			re.registrarLog();
		} catch (RuntimeException e) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(stringWriter);
			e.printStackTrace(writer);
			LOGGER.severe("Ocorreu uma exceção não chechada que vazou.\n" + e.getMessage() + "\n" + stringWriter);
			mensagem[indice] = Mensagens.getString("controle.erro.erro_interno");
		} catch (Exception e) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(stringWriter);
			e.printStackTrace(writer);
			LOGGER.severe("Ocorreu uma exceção chechada que vazou.\n" + e.getMessage() + "\n" + stringWriter);
			mensagem[indice] = Mensagens.getString("controle.erro.erro_interno");
		} 
		return 1;
	}

	/**
	 * Envia o arquivo de declaração indicado.
	 * 
	 * @param window
	 *            a janela da aplicação
	 * @param file
	 *            o arquivo a ser enviado.
	 * @param comAssinatura
	 *            indicativo de assinatura da declaração, é false se o arquivo já
	 *            foi assinado previamente.
	 * @param mensagem
	 *            recebe a mensagem para o usuário.
	 * @return 0 se não houve nenhum problema, 1 se houve algum erro
	 */
	@Override
	public int enviarDeclaracao(Window window, File file, boolean comAssinatura, StringBuffer mensagem) {
		// true maps to signature type 1 and false to 0.
		return enviarDeclaracao(window, file, comAssinatura?ASSINAR:NAO_ASSINAR, mensagem);
	}
	
	/**
	 * Verifica a integridade do .jar ao qual esta classe pertence. Para isso,
	 * lê todos os bytes do .jar e usa o algoritmo sha-1 sobre os bytes
	 * invertidos para gerar a chave de verificação.
	 * 
	 * Depois de pronto o digest, ele é comparado ao conteúdo do arquivo
	 * receitanet.dat, que deve estar na mesma pasta.
	 * 
	 * @return FALSE se o digest difere do contido em receitanet.dat ou se esse
	 *         arquivo não pode ser lido. TRUE nos demais casos.
	 */
	private static boolean verificarIntegridade() {
		// Load-test builds skip the check.
		if (Mensagens.getBoolean("teste_carga")) {
			return true;
		}
		File f = null;

		try {
			URL url = ControleReceitanet.class.getProtectionDomain()
					.getCodeSource().getLocation();
			// Code loaded over http is not checked.
			if (url.getProtocol().equals("http"))
				return true;
			URI uri = null;
			// toURI is called by reflection, and any failure falls back to parsing the URL text.
			if (JavaVersion.getJavaVersionLevel() >= 15) {
				Class cl = URL.class;
				try {
					Method m = cl.getMethod("toURI", (Class[]) null);
					uri = (URI) m.invoke(url, (Object[]) null);
				} catch (SecurityException se) {
					uri = new URI(url.toString());
				} catch (NoSuchMethodException nsme) {
					uri = new URI(url.toString());
				} catch (IllegalArgumentException iae) {
					uri = new URI(url.toString());
				} catch (IllegalAccessException iace) {
					uri = new URI(url.toString());
				} catch (InvocationTargetException ite) {
					uri = new URI(url.toString());
				}
			} else {
				uri = new URI(url.toString());
			}
			f = new File(uri.getPath());
		} catch (URISyntaxException use) {
			LOGGER.info("Caminho inválido:" + use.getMessage());
			return true;
		}
		// Se executado via classes, nao verifica nada.
		if (f.isDirectory())
			return true;

		// Se o Receitanet não está em um JAR, nao verifica nada.
		if (!f.getName().toLowerCase().endsWith(".jar"))
			return true;

		BufferedInputStream bis = null;
		BufferedReader br = null;

		try {
			MessageDigest md = MessageDigest.getInstance("sha-1");
			bis = new BufferedInputStream(new FileInputStream(f));

			// Calcula o digest dos bytes invertidos e o converte em hexadecimal.
			int val = 0;
			// Each byte is bitwise inverted before hashing, so the digest differs from a plain
			// SHA-1 of the jar.
			while ((val = bis.read()) != -1) {
				md.update((byte) ~val);
			}
			byte[] d = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < d.length; i++) {
				String hex = Integer.toHexString(0xFF & d[i]);
				// Pads single-digit bytes so the hex string always has two characters per byte.
				if (hex.length() == 1) {
					hex = "0" + hex;
				}
				sb.append(hex);
			}

			File dd = new File(f.getParentFile(), "receitanet.dat");
			br = new BufferedReader(new FileReader(dd));
			String s = br.readLine();
			// An empty receitanet.dat makes readLine return null and trim throw
			// NullPointerException, which the catches here do not handle.
			s = s.trim();
			// Comparison ignores case and surrounding whitespace on the first line.
			return s.equalsIgnoreCase(sb.toString());

		} catch (NoSuchAlgorithmException nsae) {
		} catch (FileNotFoundException fnfe) {
			LOGGER.info(fnfe.getMessage());
			return false;
		} catch (IOException ioe) {
			LOGGER.info(ioe.getMessage());
			return false;
		} finally {
			try {
				if (bis != null)
					bis.close();
			} catch (IOException ioe) {
			}
			try {
				if (br != null)
					br.close();
			} catch (IOException ioe) {
			}
		}
		// Sem o algoritmo, não há como verificar.
		return true;
	}

	@Override
	public int enviar(Map parametros, boolean comAssinatura, StringBuffer mensagem) {
		// Sem buffer (a interface o permite), as mensagens não vão a lugar algum.
		if (mensagem == null) {
			mensagem = new StringBuffer();
		}
		try {
			// Signing is refused here; the message goes out through tratarErro.
			if (comAssinatura) {
				throw new ErroComMensagem("Este método não permite a assinatura digital de arquivos. Use o método enviarDeclaracao().", false);
			}
			emTransmissao = true;
			// Treated as an envelope with no signing, type 0.
			Receipt recibo = new EnvelopeDocument(parametros);
			validarArquivo(recibo.getArquivo());
			validarDeclaracao(recibo);
			Window window = recibo.getJanela();
			serpro.receitanet.gui.Mensagens.setJanela(window);
			return enviarUnico(window, recibo, comAssinatura, mensagem);
		} catch (Throwable t) {
			return tratarErro(t, mensagem);
		}
	}
	
	@Override
	public int enviarDeclaracao(Window window, File file, int tipoAssinatura,
			StringBuffer mensagens) {
		List msgs = new ArrayList();
		List retornos = new ArrayList();
		// Singleton lists make msgs hold exactly one entry, so index 0 is safe; a null buffer
		// (allowed by Receitanet) gets nothing.
		int situacao = enviarDeclaracao(window, Collections.singletonList(file),
				Collections.singletonList(Integer.valueOf(tipoAssinatura)), msgs, retornos);
		if (mensagens != null && msgs.get(0) != null) {
			mensagens.append((String) msgs.get(0));
		}
		return situacao;
	}
	
	/**
	 * Envia lote de recibos. Garante a integridade do sistema, prepara e
	 * assina os recibos conforme o tipo e transmite todos.
	 * 
	 * @param janela a janela da aplicação
	 * @param reciboArquivos a lista de recibos, com arquivos já lidos
	 * @param tipos o tipo de envio
	 * @param mensagens a lista de mensagems de retorno
	 * @param retornos a lista de valors de retorno
	 * @return 0 se todos os recibos foram obtidos, 1 caso contrário
	 */
	private int enviarLote(Window janela, List reciboArquivos, List tipos, String[] mensagens, 
			Integer[] retornos) {
		try {
			// Integrity is checked before any Receipt is prepared or signed.
			if (!verificarIntegridade()) {
				throw new ErroSistema("controle.erro.integridade");
			}
			serpro.receitanet.gui.Mensagens.setJanela(janela);
			// Prepara cada um dos recibos para ser enviado, assinando-os
			// quando o tipo pede.
			int index = -1;
			try {
				for (Iterator i = reciboArquivos.iterator(); i.hasNext();) {
					Receipt reciboArquivo = (Receipt)i.next();
					index++;
					reciboArquivo.verifyIntegrity();
					// Checked again after verifyIntegrity, as validarDeclaracao did before it.
					if (reciboArquivo.isBloqueioJava()) {
						 throw new ServiceException("controle.erro.bloqueio_java");
					}
					int tipo = ((Integer)tipos.get(index)).intValue();
					// Type 1 always asks for a certificate; type 2 reuses the cached certificate
					// and its password when one exists.
					if (tipo == ASSINAR || tipo == ASSINAR_ULTIMO_CERTIFICADO) {
						AssinadorDigital assinador = new AssinadorDigital(janela);
						if (tipo == ASSINAR_ULTIMO_CERTIFICADO && CertificateHolder.getCertificate() != null) {
							CertificateHolder.getCertificate().setReutilizarSenha(true);
							assinador.setCertificado(CertificateHolder.getCertificate(), null);
						}
						reciboArquivo.sign(assinador);
					}
				}
			} catch (ErroReceitanet re) {
				// Tags the error with the failing position so tratarErroLote can split the
				// statuses.
				re.withCode(index);
				throw re;
			} catch (Exception ex) {
				throw new CodedException(ex, index);
			}
			// Prepara o Transmitter de declarações
			Transmitter transmitter = new Transmitter(reciboArquivos);

			boolean enviar = true;
			// Se o lote não estiver em produção nem em mensagens desativadas
			// pergunta para o usuário se a transmissão deve continuar.
			if (exibirConfirmacao
					&& !Mensagens.getBoolean("build.producao")
					&& !Mensagens.getBoolean("teste.nao_exibir_mensagens")) {

				UIManager.put("OptionPane.yesButtonText","Sim");
				UIManager.put("OptionPane.noButtonText","Não");
	            int result = JOptionPane.showConfirmDialog(janela,
						Mensagens.formatar("dialogo.confirmacao.envio", 
								new Object[] {Mensagens.getString("build.nome")}), "Receitanet", 
								JOptionPane.YES_NO_OPTION);
	            if (result != JOptionPane.YES_OPTION) {
	            	enviar = false;
	            }
			}
			
			if (!enviar) {
				throw new ErroCancelamento("cancelamento.transmissao");
			} else {
				// Every public entry sets emTransmissao before reaching here, so markResume, which
				// sets the resume flag sent in each file header, always runs before transmitAll.
				if (this.emTransmissao) {
					transmitter.markResume();
				}
				
				transmitter.transmitAll();
				List resultados = transmitter.getResultados();
				
				boolean atLeastOneError = false;
				
				for (int i = 0; i < reciboArquivos.size(); i++) {
					ReceiptFile file = ((Receipt)reciboArquivos.get(i)).getReceiptFile();
					String msg = null;
					// A missing result gives an empty message rather than a null one.
					if (resultados.size() > i) {
						String mensagemResposta = (String) resultados.get(i);
						if (mensagemResposta == null) {
							if (file == null) {
								msg = Mensagens.getString(
										"transmissao.erro.servidor_silencioso");
							} else {
								msg = Mensagens.getString(
										"transmissao.erro.servidor_silencioso_tem_recibo");
							}
						} else {
							msg = mensagemResposta;
						}
						mensagens[i] = msg;
					} else {
						mensagens[i] = "";
					}
					
					// Status 1 means no receipt, 2 a valid receipt, 0 a receipt that is not valid;
					// only status 1 makes the batch return 1.
					if (file == null) {
						retornos[i] = 1;
						atLeastOneError = true;
					} else {
						if (file.isValid()) {
							retornos[i] = 2;
						} else {
							retornos[i] = 0;
						}
					}
				}
				return atLeastOneError?1:0;
			}
		} catch (Throwable t) {
			return tratarErroLote(t, mensagens, retornos);
		}
	}

	/**
	 * Assina, se pedido, e envia arquivo único de declaração.
	 * 
	 * @param janela
	 *            a janela da aplicação
	 * @param recibo
	 *            recibo do arquivo, já lido
	 * @param comAssinatura
	 *            se precisa assinar digitalmente
	 * @param mensagem
	 *            recebe a mensagem para o usuário
	 * @return o valor do status do envio
	 */
	public final int enviarUnico(Window janela, Receipt recibo, 
			boolean comAssinatura, StringBuffer mensagem) {
		// Single sends use signature type 0 or 1, never the reuse type 2.
		int tipo = comAssinatura?ASSINAR:NAO_ASSINAR;
		// Variável de controle de erro, em lote.
		String[] mensagens = new String[1];
		Integer[] retornos = new Integer[1];
		int code = enviarLote(janela, 
				Collections.singletonList(recibo), Collections.singletonList(Integer.valueOf(tipo)), 
				mensagens, retornos);
		if (mensagens[0] != null) {
			mensagem.append(mensagens[0]);
		}
		return code;
	}

	/**
	 * Abre os arquivos indicados, recusando cópias de segurança (.DBK), e
	 * envia as declarações, assinando-as conforme o tipo indicado.
	 * 
	 * @param window
	 *            a janela da aplicação
	 * @param files
	 *            os arquivos a serem enviados
	 * @param tipos
	 *            o tipo de assinatura de cada arquivo
	 * @param mensagens
	 *            a lista de mensagens a ser preenchida
	 * @param retornos
	 *            a lista de códigos a ser preenchida
	 * @return 0 se todos os recibos foram obtidos, 1 caso contrário
	 */
	@Override
	public int enviarDeclaracao(Window window, final List files, final List tipos,
			List mensagens, List retornos) {
		// A null files list throws here, before the null checks and outside the catch.
		String[] pmensagens = new String[files.size()];
		Integer[] pretornos = new Integer[files.size()];
		if (mensagens == null) {
			throw new IllegalArgumentException(
					"O array de mensagens não pode ser nulo.");
		}
		if (retornos == null) {
			throw new IllegalArgumentException(
					"O array de retornos não pode ser nulo.");
		}
		// Declared outside try so the catch knows which file failed.
		int index = 0;
		try {
			emTransmissao = true;
			List reciboArquivos = new ArrayList();
			Receipt reciboArquivo = null;
			for (index = 0; index < files.size(); index++) {
				File file = (File) files.get(index);
				validarArquivo(file);
				if (file.getName().toUpperCase().endsWith(".DBK"))
					throw new VerificationException("msg.erro.arquivo_invalido.copia_seguranca");
				Envelope e = new Envelope();
				try {
					if (e.importar(file)) {
						reciboArquivo = new EnvelopeDocument(file, window);
					} else {
						reciboArquivo = new ArquivoDeclaracao(file, window, ProgressMonitor.create(window));
					}
					reciboArquivos.add(reciboArquivo);
				} catch (IOException ex) {
					throw new ServiceException("msg.erro.leitura_arquivo", ex);
				}
				validarDeclaracao(reciboArquivo);
			}
			serpro.receitanet.gui.Mensagens.setJanela(window);
			int situacao = enviarLote(window, reciboArquivos, tipos, pmensagens, pretornos);
			mensagens.addAll(Arrays.asList(pmensagens));
			retornos.addAll(Arrays.asList(pretornos));
			return situacao;
		} catch (Throwable t) {
			// The wrapper carries the index; tratarErroLote unwraps it to pick the message. An Error
			// goes unwrapped, to be logged and rethrown.
			tratarErroLote(t instanceof Error ? t : new CodedException(t, index), pmensagens, pretornos);
			mensagens.addAll(Arrays.asList(pmensagens));
			retornos.addAll(Arrays.asList(pretornos));
		}
		return 1;
	}

}
