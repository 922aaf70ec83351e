/*
 * Uploads a list of Receipt files over one SocketTransport, opened with the first file's server
 * and port and closed in the finally block. For each file it shows progress, sends the header, any
 * extra content and the signatures, and then reads server messages in a loop. DataMessage resumes
 * the upload from the server's offset, and ByteMessage moves on to the next file. ServerResponse
 * saves a receipt for the next file in order, while FileTransfer and EofMessage end the run.
 * Server texts accumulate in resultados, and errors are rethrown tagged with the current file
 * index.
 */
package serpro.receitanet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public final class Transmitter {
	
	private SocketTransport connection;
	private MessageReader reader;
	private List arquivos;
	private String enderecoLocal;
	private List resultados;
	/**
	 * Set by markResume and passed to each FileHeaderSender, so it must be called before
	 * transmitAll to take effect.
	 */
	private boolean retomar = false;


	public Transmitter(List arquivos) {
		this.arquivos = arquivos;
		this.resultados = new ArrayList();
	}

	

	public final void transmitAll() {
		ProgressMonitor pm = null;
		// Starts at -1 and is incremented at the top of the loop, so the first file is index 0;
		// the same value tags every exception thrown below.
		int arquivoAtual = -1;
		// The first ServerResponse resets arquivoAtual to 0, so responses are matched to files
		// starting from the first one.
		boolean indexado = false;
		try {
			for (Receipt arquivo : (List<Receipt>)arquivos) {
				arquivoAtual ++;
				final ProgressView pv = SteppedProgress.create(arquivo.getJanela());
				if (arquivos.size() > 1 && pv instanceof SteppedProgress) {
					((SteppedProgress)pv).setFileIndex(arquivoAtual+1, arquivos.size());
				}
				pm = ProgressMonitor.createWithView(arquivo.getJanela(), pv);	
				pm.start();
				arquivo.finalizeEnvelope();
				// Criar conexão.
				String srv = arquivo.getServer();
				int porta = arquivo.getPort();
				// The connection is opened only once, so only the first file's server and port are
				// used; a null server fails before any connect.
				if (connection==null) {
					try {
						if (srv == null) {
							throw new ReceitanetException("transmissao.erro.ambiente_inexistente",
									new String[] { Mensagens.getString("build.nome") }, null);
						}
						connection = SocketTransport.connect(srv, porta);
					} catch (IOException ioe) {
						throw new ErroComMensagem("transmissao.erro.conexao", ioe);
					}
				}
				enderecoLocal = connection.getLocalAddress();
				if (reader==null)
					reader = new MessageReader(connection);
				checkCancel(pm);
				pv.start();
				// Files still to come after this one; with 3 files, the first reports 2.
				int restantes = (arquivos.size() - arquivoAtual - 1);
				FileHeaderSender fhs = new FileHeaderSender(connection, enderecoLocal,
						arquivo, retomar, restantes);
				fhs.execute();
				
				// Both contents go through sendStream with a no-op progress monitor, from offset
				// 0.
				if (!fhs.hasNoContent()) {
					sendBytes(fhs.getFirstContent());
					sendBytes(fhs.getSecondContent());
				}

				if (arquivo.hasSignatures()) {
					Signature[] assinaturas = arquivo.getSignatures();
					SignatureMessage msg;
					
					for (int i = 0; i < assinaturas.length; i++) {
						Signature s = assinaturas[i];
						
						msg = new SignatureMessage(connection, s);
						msg.execute();
					}
				}

				boolean transmited = true;
				int pendentes = 0;
				while(true) {
					checkCancel(pm);
					// The view is paused while blocked on the server's reply and restarted once a
					// message arrives.
					pv.finish();
					FieldMessage m = reader.readMessage();
					pv.start();
					checkCancel(pm);
					if (m instanceof DataMessage) {
						transmited = true;
						// DataMessage resumes the upload from the server's offset; false means the
						// server cancelled the upload (it sent something before the end).
						if (!sendResumable(arquivo, m, pm))
							transmited = false;
					} else if (m instanceof FileTransfer) {
						FileTransfer transferencia = (FileTransfer)m;
						resultados.add(transferencia.getText());
						transferencia.save(arquivo);
						// Abortar transmissão
						if (transferencia.isAvailable()) {
							// Arquivo com problema de conteúdo
							throw new ErroComMensagem(transferencia.getText(), false)
							  .withDetail(	"O código de erro informado pelo servidor "
								+ "do Receitanet é " + transferencia.getPrefix() 
								+ ".");
						}
						return;
					} else if (m instanceof ByteMessage) {
						if (pm != null)
							pm.close();
						// A ByteMessage after a DataMessage whose upload the server cut short is a
						// failure; otherwise break moves on to the next file.
						if (!transmited) {
							throw new ReceitanetException("controle.erro.transmissao");
						}
						break;
					} else if (m instanceof EofMessage) {
						return;
					} else if (m instanceof ServerResponse) {
						if (!indexado) {
							arquivoAtual = 0;
							indexado = true;
						}
						// Each ServerResponse maps to the next file in list order, whichever file
						// is being processed at that point.
						Receipt r = (Receipt)arquivos.get(arquivoAtual);
						arquivoAtual++;
						ServerResponse novaMensagem = (ServerResponse)m;
						if (novaMensagem.hasText()) {
							String texto = novaMensagem.getText();
							resultados.add(texto);
						} else {
							resultados.add(null);
						}
						ReceiptFile arquivoRecibo = novaMensagem.buildReceipt(r);
						arquivoRecibo.save();
						// For example, a first remaining count of 2 gives pendentes 3: lida is 1,
						// the range is 2 to 3, and the next count of 1 gives lida 2; a count of 0
						// ends the run.
						if (novaMensagem.getRemaining() > 0) {
							if (pendentes==0) {
								pendentes = novaMensagem.getRemaining() + 1;
								pm.setMaximo(pendentes);
							}
							int lida = pendentes - novaMensagem.getRemaining();
							pv.setRange(lida + 1, pendentes);
							pm.setProgresso(lida);
						} else {
							return;
						}
					}
				}
			}
		} catch (IOException ioe) {
			// Each handler carries arquivoAtual so the caller can tell which file failed; the
			// final Exception handler wraps anything not matched earlier.
			throw new ReceitanetException("controle.erro.transmissao", ioe,  arquivoAtual);
		} catch (ErroSped ex) {
			Logger.getLogger("serpro.receitanet").severe(
					"Erro no protocolo, pacote inválido recebido." + ex.getMessage());				
			throw new ReceitanetException("controle.erro.transmissao", ex, arquivoAtual);			}
		 catch (NoClassDefFoundError e) {
			 throw new ErroSistema("controle.erro.integridade");
		 }
		 catch (ErroReceitanet re) {
			 re.withCode(arquivoAtual);
			 throw re;
		 }
		 catch (Exception e) {
			 throw new CodedException(e, arquivoAtual);
		 }

		 finally {
			// Runs on success as well as on failure; an error while closing is only logged, so it
			// never replaces the original exception.
			try {
				if (pm!=null)
					pm.close();
				if (connection!=null)
					connection.close();
			} catch (IOException e) {
				Logger.getLogger("serpro.receitanet").info("Erro ao fechar conexão:" + e.getMessage());
			}
		 }
	}
	
	private static void checkCancel(ProgressMonitor pm) {
		if (pm.foiCancelado()) {
			throw new ErroCancelamento("cancelamento.transmissao");
		}
	}

	public final List getResultados() {
		return resultados;
	}

	/**
	 * The progress maximum is the receipt's total length, and sending starts at the offset the
	 * server asked for.
	 */
	private boolean sendResumable(Receipt r, FieldMessage m, ProgressMonitor pm) throws IOException {
		pm.setMaximo(r.getTotalLength());
		DataMessage dm = (DataMessage) m;
		InputStream is = r.openStream();
		try {
			return sendStream(pm, is, dm.getOffset());
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// falha ao fechar é ignorada
			}
		}
	}

	private boolean sendStream(ProgressMonitor pm, InputStream is, long inicio) throws IOException {
		long pulados = is.skip(inicio);
		// A short skip would resend from the wrong position, so it raises ErroSistema instead of
		// continuing.
		if (pulados!=inicio) {
			throw new ErroSistema("erro.fatal.retomada");
		}
		// Full reads reuse the buffer and a short read is copied to an exact-size array; for
		// example, 70000 bytes go out as 32768, 32768 and 4464.
		final int BLOCK_LENGTH = 32768;
		long transmitidos = pulados;
		byte[] dadosLidos = new byte[BLOCK_LENGTH];
		try {
			EmptyPacketSender innerSender = new EmptyPacketSender(connection);
			int tamanho;
			byte[] parte = null;
			while ((tamanho = is.read(dadosLidos)) != -1) {
				// Progress is set before each send, so it shows the bytes already sent, counting
				// the skipped offset.
				pm.setProgresso(transmitidos);
				if (tamanho == BLOCK_LENGTH) {
					parte = dadosLidos;
				} else {
					parte = new byte[tamanho];
					System.arraycopy(dadosLidos, 0, parte, 0, tamanho);
				}
				innerSender.send(parte);
				transmitidos += parte.length;
				if (pm.foiCancelado()) {
					// On cancel, the connection is closed at once, before the exception unwinds.
					connection.close();
					throw new ErroCancelamento("cancelamento.transmissao");
				}
				// After each block, a byte already sent by the server stops the upload and is treated
				// as a server cancel.
				if (!connection.hasPendingByte())
					continue;
				Logger.getLogger("serpro.receitanet").info("Servidor cancelou envio");
				return false;
			}
			return true;
		} finally {
			is.close();
		}
	}

	/**
	 * Sends an in-memory array whole, with no progress display.
	 */
	private void sendBytes(byte[] dados) throws IOException {
		sendStream(ProgressoVazio.getInstancia(), new ByteArrayInputStream(dados), 0);
	}


	public final void markResume() {
		retomar = true;
	}
}
