/*
 * Wraps a user-chosen declaration file as a Receipt for transmission. The constructor parses the
 * file's header into a ReceiptRecord and checks it. verifyIntegrity then reads the whole file once
 * through a hashing reader, and sign attaches at most one signature over the MD5 file hash. Files
 * under 10 MiB are kept in memory, while larger ones are reread from disk each time a stream is
 * needed. When signed, the delivered stream is the file bytes followed by an envelope built once
 * from the record metadata, the hash and the signature. verifyIntegrity must run before sign,
 * openStream or calcularResumo, because those use the content, size and digest it stores.
 */
package serpro.receitanet;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import jsignnet.aplicacao.Hash;

import serpro.receitanet.envelope.ExcecaoEnvelope;
import serpro.receitanet.envelope.GeradorEnvelope;
import serpro.receitanet.util.ByteList;
import serpro.receitanet.util.Misc;

public class ArquivoDeclaracao extends Receipt {
    private File arquivo;
    private byte[] conteudo;
    /**
     * Byte count found by lerConteudo; it is also where the envelope starts and the length that
     * gets signed.
     */
    private long tamanho;
    /**
     * Set when the file reaches 10485760 bytes; conteudo then stays null and abrirFluxo reopens
     * the file instead.
     */
    private boolean excedeLimite = false;
    private Window janela;
    private Signature assinatura;
    /**
     * Envelope bytes, built on first use by gerarEnvelope and reused afterwards.
     */
    private byte[] envelope;
    private ProgressMonitor progresso;
    /**
     * MD5 of the file bytes, filled by verifyIntegrity or lazily by getFileHash.
     */
    private byte[] hash;
    private ReceiptRecord dados;
    /**
     * Copy of the hashing reader's MD5 state after the whole file was read; calcularResumo
     * continues it over the envelope.
     */
    private MessageDigest digest;
    /**
     * Final digest cached by calcularResumo, because MessageDigest.digest resets the running state
     * and cannot be repeated.
     */
    private byte[] resumo;

    /**
     * Parses the header and rejects the file unless the Java block is off, the name prefix matches
     * the NI and the record reports itself valid. Read and parse failures are mapped to
     * VerificationException or ServiceException message keys.
     */
    public ArquivoDeclaracao(File arquivo, Window owner, ProgressMonitor progressMonitor) {
        this.arquivo = arquivo;
        this.janela = owner;
        this.progresso = progressMonitor;
        try {
            this.dados = criarDados(arquivo);
            if (isBloqueioJava()) {
                throw new ServiceException("controle.erro.bloqueio_java");
            }
            String nomeArquivo = arquivo.getName();
            String ni = dados.getTaxId();
            // The first eight characters of the file name must match the NI
            if (nomeArquivo.length() < 8 || ni.length() < 8 || !nomeArquivo.substring(0, 8).equals(ni.substring(0, 8))) {
                throw new VerificationException("msg.erro.arquivo_invalido.nome_invalido");
            }
        } catch (FileNotFoundException e) {
            throw new VerificationException("msg.erro.arquivo_invalido.arquivo_inexistente");
        } catch (IOException e) {
            throw new ServiceException("msg.erro.leitura_arquivo");
        } catch (ValidationException e) {
            throw new VerificationException("msg.erro.arquivo_invalido.declaracao_nao_permitida", e);
        } catch (CorruptedEntryException e) {
            throw new VerificationException("msg.erro.arquivo_invalido.declaracao_nao_permitida");
        }
        if (!this.dados.isValid()) {
            throw new VerificationException("msg.erro.arquivo_invalido.declaracao_nao_permitida");
        }
    }

    /**
     * Tries the declaration layout first and falls back to the receipt-file layout when the file
     * is rejected as a declaration; an IOException from either propagates.
     */
    private static ReceiptRecord criarDados(File arquivo) throws IOException {
        try {
            return new DeclarationFile(arquivo);
        } catch (VerificationException e) {
            return new ReceiptFileRecord(arquivo);
        }
    }

    /**
     * Reads one byte at a time and keeps bytes only below the limit. It updates progress and
     * checks for cancellation every 1024 bytes, and the progress dialog is closed even on cancel
     * or error.
     */
    private byte[] lerConteudo(InputStream entrada) throws IOException {
        ByteList lista = new ByteList();
        long bytesLidos = 0;
        ProgressMonitor progress = this.progresso;
        progress.setMaximo(arquivo.length());
        progress.setTitle("Validação do arquivo");
        progress.setMessage("Validando...");
        progress.start();
        try {
            while (true) {
                int i = entrada.read();
                if (i != -1) {
                    // Only files below the limit are kept in memory
                    if (bytesLidos < 10485760) {
                        lista.add((byte) i);
                    }
                    bytesLidos++;
                    // After 2048 bytes the progress shows 2048, so a cancel is noticed at most
                    // 1023 bytes late.
                    if (bytesLidos % 1024 == 0) {
                        progress.setProgresso(bytesLidos);
                        if (progress.foiCancelado()) {
                            throw new ErroCancelamento("cancelamento.processamento");
                        }
                    }
                } else {
                    this.tamanho = bytesLidos;
                    // A file of exactly 10485760 bytes stores every byte but still counts as over
                    // the limit, so null is returned and the file is reread from disk later.
                    if (bytesLidos >= 10485760) {
                        this.excedeLimite = true;
                    }
                    break;
                }
            }
        } finally {
            progress.close();
        }
        // Oversized files return null, leaving conteudo null so that abrirFluxo reads from disk.
        if (this.excedeLimite) {
            return null;
        }
        byte[] saida = lista.toArray();
        assert tamanho == saida.length;
        return saida;
    }

    /**
     * Reads the whole file once through LeitorComHash, built from the file name and record length.
     * It keeps the content, its MD5 and a copy of the running MD5 for calcularResumo; reader
     * errors become a corrupt-file VerificationException.
     */
    @Override
    public final void verifyIntegrity() {
        BufferedInputStream entrada = null;
        InputStream leitorComHash = null;
        try {
            try {
                String tituloArquivo = this.arquivo.getName();
                int tamanhoDados = this.dados.getRecordLength();
                entrada = new BufferedInputStream(new FileInputStream(this.arquivo));
                LeitorComHash leitor = new LeitorComHash(entrada, tituloArquivo, tamanhoDados);
                leitorComHash = leitor;
                this.conteudo = lerConteudo(leitor);
                this.hash = leitor.getDigest();
                this.digest = leitor.copiaMd5();
            } catch (ErroCancelamento e) {
                throw e;
            } catch (ErroReceitanet e) {
                throw new VerificationException("msg.erro.arquivo_invalido.arquivo_corrompido", e);
            } catch (IOException e) {
                throw new FileReadException(e).asSevere();
            }
        } catch (Throwable th) {
            if (leitorComHash != null) {
                try {
                    leitorComHash.close();
                } catch (IOException ex) {
                    ControleReceitanet.LOGGER.log(Level.INFO, "Um arquivo não pôde ser fechado.", ex);
                }
            }
            if (entrada != null) {
                try {
                    entrada.close();
                } catch (IOException ex) {
                    ControleReceitanet.LOGGER.log(Level.INFO, "Um arquivo não pôde ser fechado.", ex);
                }
            }
            throw th;
        }
        // On success the same two closes run; a failed close is logged and does not fail the
        // verification.
        try {
            leitorComHash.close();
        } catch (IOException ex) {
            ControleReceitanet.LOGGER.log(Level.INFO, "Um arquivo não pôde ser fechado.", ex);
        }
        try {
            entrada.close();
        } catch (IOException ex) {
            ControleReceitanet.LOGGER.log(Level.INFO, "Um arquivo não pôde ser fechado.", ex);
        }
    }

    /**
     * Refuses a non-certifiable file or one already signed, so at most one signature exists. The
     * signer works on the MD5 file hash, and a null result is treated as the user cancelling.
     */
    @Override
    public final void sign(AssinadorDigital assinador) {
        if (!isCertifiable() || getSignatureCount() > 0) {
            throw new ErroAssinatura("msg.erro.assinatura_impedida");
        }
        byte[] assinaturaCrua = assinador.assinar(getFileHash(), Hash.MD5);
        if (null == assinaturaCrua) {
            throw new ErroCancelamento("cancelamento.assinatura");
        }
        this.assinatura = new Signature(assinaturaCrua);
    }

    /**
     * Oversized files are reread from disk through a new LeitorComHash; otherwise the in-memory
     * bytes from verifyIntegrity are served. Each call returns a new stream that the caller must
     * close.
     */
    private InputStream abrirFluxo() {
        if (excedeLimite) {
            try {
                return new LeitorComHash(new BufferedInputStream(new FileInputStream(arquivo)), arquivo.getName(), dados.getRecordLength());
            } catch (FileNotFoundException e) {
                throw new ErroSistema("msg.erro.leitura_arquivo");
            }
        } else {
            return new ByteArrayInputStream(conteudo);
        }
    }

    /**
     * Normally returns the MD5 cached by verifyIntegrity. Only when it is absent does it hash
     * abrirFluxo under a progress dialog, closing both dialog and stream on success and failure
     * alike.
     */
    @Override
    public final byte[] getFileHash() {
        ProgressMonitor progressMonitor = null;
        InputStream fluxo = null;
        if (hash == null) {
            try {
                try {
                    progressMonitor = ProgressMonitor.createMonitor(janela, "Processamento", tamanho);
                    progressMonitor.setMessage("Processando arquivo");
                    fluxo = abrirFluxo();
                    hash = Misc.calcularHash("MD5", fluxo, progressMonitor);
                    if (progressMonitor.foiCancelado()) {
                        throw new ErroCancelamento("cancelamento.processamento");
                    }
                } catch (IOException e) {
                    throw new ErroSistema("msg.erro.leitura_arquivo");
                } catch (NoSuchAlgorithmException e) {
                    throw new ErroSistema("erro.imp.falta_algoritmo.md5");
                }
            } catch (Throwable th) {
                if (progressMonitor != null) {
                    progressMonitor.close();
                }
                if (fluxo != null) {
                    try {
                        fluxo.close();
                    } catch (IOException ex) {
                        ControleReceitanet.LOGGER.log(Level.INFO, "Um arquivo não pôde ser fechado.", ex);
                    }
                }
                throw th;
            }
            if (progressMonitor != null) {
                progressMonitor.close();
            }
            try {
                fluxo.close();
            } catch (IOException e) {
                ControleReceitanet.LOGGER.log(Level.INFO, "Um arquivo não pôde ser fechado.", e);
            }
        }
        return hash;
    }

    @Override
    public final boolean hasSignatures() {
        return getSignatureCount() > 0;
    }

    /**
     * Returns an empty array when unsigned, otherwise a one-element array holding the stored
     * signature.
     */
    @Override
    public final Signature[] getSignatures() {
        if (!hasSignatures()) {
            return new Signature[0];
        }
        Signature[] assinaturas = new Signature[1];
        assinaturas[0] = assinatura;
        return assinaturas;
    }

    @Override
    public final int getSignatureCount() {
        if (assinatura == null) {
            return 0;
        }
        return 1;
    }

    /**
     * The envelope is appended right after the file bytes, so it starts at the file length.
     */
    @Override
    public final long getEnvelopeStart() {
        return tamanho;
    }

    /**
     * A signed 5000-byte file with a 1200-byte envelope gives 6200, and unsigned it gives 5000;
     * building the envelope here also caches it.
     */
    @Override
    public final long getTotalLength() {
        if (hasSignatures()) {
            return tamanho + gerarEnvelope().length;
        }
        return tamanho;
    }

    @Override
    public final long getControlNumber() {
        return dados.getControlNumber();
    }

    @Override
    public final String getExercise() {
        return dados.getExercise();
    }

    @Override
    public final boolean isCertifiable() {
        return dados.isCertifiable();
    }

    @Override
    public final File getArquivo() {
        return arquivo;
    }

    /**
     * Unsigned files stream as they are; signed ones yield the file bytes followed by the
     * envelope, matching getEnvelopeStart and getTotalLength.
     */
    @Override
    public final InputStream openStream() {
        InputStream fluxo = abrirFluxo();
        if (getSignatureCount() == 0) {
            return fluxo;
        }
        Vector fluxos = new Vector(2);
        fluxos.add(fluxo);
        fluxos.add(new ByteArrayInputStream(gerarEnvelope()));
        return new SequenceInputStream(fluxos.elements());
    }

    /**
     * Builds the envelope once from the record metadata, file hash, signed length and the single
     * signature, then caches it. A generator failure becomes ErroSistema, and this is only called
     * once a signature exists.
     */
    private byte[] gerarEnvelope() {
        assert hasSignatures();
        if (envelope == null) {
            GeradorEnvelope geradorEnvelope = new GeradorEnvelope();
            geradorEnvelope.setDesenvolvimento(isDevelopment());
            geradorEnvelope.setCertificavel(isCertifiable());
            geradorEnvelope.setRetificadora(getRectifier());
            geradorEnvelope.setSistema(getSystem());
            geradorEnvelope.setExercicioPGD(getExercise());
            geradorEnvelope.setExercicioArquivo(getFileExercise());
            geradorEnvelope.setCodigoTipoArquivo(getFileTypeCode());
            geradorEnvelope.setVersaoPGD(getVersion());
            geradorEnvelope.setCompetencia(getCompetenceYear(), getPeriodCompetence());
            geradorEnvelope.setUF(getUF());
            geradorEnvelope.setHashArquivo(getFileHash());
            geradorEnvelope.setNome(getName());
            geradorEnvelope.setNI(getNi(), getNiType().getCodigo());
            geradorEnvelope.setAreaReservada(getValidatorData());
            if (hasSignatures()) {
                assert getSignatureCount() == 1;
                geradorEnvelope.setTamanhoAssinado(getSignedLength());
                geradorEnvelope.addAssinatura(assinatura.getContent());
            }
            geradorEnvelope.setComentarioAssinatura("Assinado pelo Receitanet");
            geradorEnvelope.setControleRFB(getControlNumber());
            try {
                envelope = geradorEnvelope.gerarEnvelope();
            } catch (ExcecaoEnvelope ex) {
                throw new ErroSistema("msg.erro.envelope.geracao");
            }
        }
        return envelope;
    }

    @Override
    public final String getName() {
        return dados.getName();
    }

    @Override
    public final String getSystem() {
        return dados.getSystem();
    }

    /**
     * Returns the system name only when it starts with "DNF", otherwise null.
     */
    @Override
    public final String getSistemaDNF() {
        if (getSystem().startsWith("DNF")) {
            return getSystem();
        }
        return null;
    }

    @Override
    public final TipoNumeroInscricao getNiType() {
        return this.dados.getTaxIdType();
    }

    @Override
    public final String getNi() {
        return dados.getTaxId();
    }

    @Override
    public final boolean isDevelopment() {
        return dados.isDevelopment();
    }

    @Override
    public final Integer getFileTypeCode() {
        return dados.getFileTypeCode();
    }

    @Override
    public final Integer getPeriodCompetence() {
        return dados.getPeriodCompetence();
    }

    @Override
    public final Integer getCompetenceYear() {
        return dados.getCompetenceYear();
    }

    @Override
    public final String getComment() {
        return null;
    }

    @Override
    public final byte[] getValidatorData() {
        return dados.getPayload();
    }

    @Override
    public final byte[] getDadosValidadorChave() {
        return null;
    }

    @Override
    public final int getRectifier() {
        return dados.getRectifier();
    }

    /**
     * The signature covers the whole file, so the signed length equals the file size.
     */
    @Override
    public final Long getSignedLength() {
        return new Long(tamanho);
    }

    @Override
    public final String getUF() {
        return dados.getUF();
    }

    @Override
    public final Integer getVersion() {
        return dados.getVersion();
    }

    @Override
    public final Window getJanela() {
        return janela;
    }

    /**
     * Forces the final digest and the file hash to be computed and cached.
     */
    @Override
    public final void finalizeEnvelope() {
        calcularResumo();
        getFileHash();
    }

    @Override
    public final String getFileExercise() {
        return dados.getFileExercise();
    }

    @Override
    public final Map getExtraData() {
        return new HashMap();
    }

    /**
     * Returns a copy of the cached digest so callers cannot alter it. Without a digest from
     * verifyIntegrity it defers to the superclass. Otherwise the running file MD5 is extended with
     * the envelope when signed, so the result covers exactly the bytes openStream delivers.
     */
    @Override
    public final byte[] calcularResumo() {
        if (resumo != null) {
            return resumo.clone();
        }
        if (digest == null) {
            return super.calcularResumo();
        }
        // Reached at most once per instance, because digest() resets the MessageDigest; that is
        // why the result is cached in resumo.
        if (getSignatureCount() != 0) {
            digest.update(gerarEnvelope());
        }
        resumo = digest.digest();
        return resumo.clone();
    }
}
