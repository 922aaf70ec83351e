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
    private long tamanho;
    private boolean excedeLimite = false;
    private Window janela;
    private Signature assinatura;
    private byte[] envelope;
    private ProgressMonitor progresso;
    private byte[] hash;
    private ReceiptRecord dados;
    private MessageDigest digest;
    private byte[] resumo;

    public ArquivoDeclaracao(File arquivo2, Window owner, ProgressMonitor progressMonitor) {
        this.arquivo = arquivo2;
        this.janela = owner;
        this.progresso = progressMonitor;
        try {
            this.dados = criarDados(arquivo2);
            if (isBloqueioJava()) {
                throw new ServiceException("controle.erro.bloqueio_java");
            }
            String nomeArquivo = arquivo2.getName();
            String ni = dados.getTaxId();
            // The first eight characters of the file name must match the NI
            if (nomeArquivo.length() < 8 || ni.length() < 8 || !nomeArquivo.substring(0, 8).equals(ni.substring(0, 8))) {
                throw new VerificationException("msg.erro.arquivo_invalido.nome_invalido");
            }
        } catch (FileNotFoundException e) {
            throw new VerificationException("msg.erro.arquivo_invalido.arquivo_inexistente");
        } catch (IOException e2) {
            throw new ServiceException("msg.erro.leitura_arquivo");
        } catch (ValidationException e3) {
            throw new VerificationException("msg.erro.arquivo_invalido.declaracao_nao_permitida", e3);
        } catch (CorruptedEntryException e4) {
            throw new VerificationException("msg.erro.arquivo_invalido.declaracao_nao_permitida");
        }
        if (!this.dados.isValid()) {
            throw new VerificationException("msg.erro.arquivo_invalido.declaracao_nao_permitida");
        }
    }

    private static ReceiptRecord criarDados(File arg0) throws IOException {
        try {
            return new DeclarationFile(arg0);
        } catch (VerificationException e) {
            return new ReceiptFileRecord(arg0);
        }
    }

    private byte[] lerConteudo(InputStream lerConteudo) throws IOException {
        ByteList lista = new ByteList();
        long bytesLidos = 0;
        ArquivoDeclaracao arquivoDeclaracao = this;
        ProgressMonitor lidos = this.progresso;
        ProgressMonitor progress = lidos;
        lidos.setMaximo(arquivo.length());
        progress.setTitle("Validação do arquivo");
        progress.setMessage("Validando...");
        progress.start();
        try {
            while (true) {
                int i = lerConteudo.read();
                if (i != -1) {
                    // Only files below the limit are kept in memory
                    if (bytesLidos < 10485760) {
                        lista.add((byte) i);
                    }
                    bytesLidos++;
                    if (bytesLidos % 1024 == 0) {
                        progress.setProgresso(bytesLidos);
                        if (progress.foiCancelado()) {
                            throw new ErroCancelamento("cancelamento.processamento");
                        }
                    }
                } else {
                    this.tamanho = bytesLidos;
                    if (bytesLidos >= 10485760) {
                        this.excedeLimite = true;
                    }
                    break;
                }
            }
        } finally {
            progress.close();
        }
        if (this.excedeLimite) {
            return null;
        }
        byte[] saida = lista.toArray();
        assert tamanho == saida.length;
        return saida;
    }

    @Override
    public final void verifyIntegrity() {
        BufferedInputStream entrada = null;
        InputStream leitorComHash = null;
        try {
            try {
                String tituloArquivo = this.arquivo.getName();
                int tamanhoDados = this.dados.getRecordLength();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(this.arquivo));
                entrada = bufferedInputStream;
                LeitorComHash leitorComHash2 = new LeitorComHash(bufferedInputStream, tituloArquivo, tamanhoDados);
                leitorComHash = leitorComHash2;
                this.conteudo = lerConteudo(leitorComHash2);
                this.hash = leitorComHash2.getDigest();
                this.digest = leitorComHash2.copiaMd5();
            } catch (ErroCancelamento e) {
                throw e;
            } catch (ErroReceitanet e2) {
                throw new VerificationException("msg.erro.arquivo_invalido.arquivo_corrompido", e2);
            } catch (IOException e3) {
                throw new FileReadException(e3).asSevere();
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
                } catch (IOException e2) {
                    throw new ErroSistema("msg.erro.leitura_arquivo");
                } catch (NoSuchAlgorithmException e3) {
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

    @Override
    public final long getEnvelopeStart() {
        return tamanho;
    }

    @Override
    public final long getTotalLength() {
        if (hasSignatures()) {
            ArquivoDeclaracao arquivoDeclaracao = this;
            return tamanho + gerarEnvelope().length;
        }
        ArquivoDeclaracao arquivoDeclaracao2 = this;
        return tamanho;
    }

    @Override
    public final long getControlNumber() {
        return dados.getControlNumber();
    }

    @Override
    public final String getExercise() {
        return dados.getBranchCode();
    }

    @Override
    public final boolean isCertifiable() {
        return dados.isFlagged();
    }

    @Override
    public final File getArquivo() {
        return arquivo;
    }

    @Override
    public final InputStream openStream() {
        InputStream fluxo = abrirFluxo();
        if (getSignatureCount() == 0) {
            return fluxo;
        }
        Vector fluxo2 = new Vector(2);
        fluxo2.add(fluxo);
        fluxo2.add(new ByteArrayInputStream(gerarEnvelope()));
        return new SequenceInputStream(fluxo2.elements());
    }

    private byte[] gerarEnvelope() {
        assert hasSignatures();
        if (envelope == null) {
            GeradorEnvelope geradorEnvelope = new GeradorEnvelope();
            GeradorEnvelope geradorEnvelope2 = geradorEnvelope;
            geradorEnvelope2.setDesenvolvimento(isDevelopment());
            geradorEnvelope2.setCertificavel(isCertifiable());
            geradorEnvelope2.setRetificadora(getRectifier());
            geradorEnvelope2.setSistema(getSystem());
            geradorEnvelope2.setExercicioPGD(getExercise());
            geradorEnvelope2.setExercicioArquivo(getFileExercise());
            geradorEnvelope2.setCodigoTipoArquivo(getFileTypeCode());
            geradorEnvelope2.setVersaoPGD(getVersion());
            geradorEnvelope2.setCompetencia(getCompetenceYear(), getPeriodCompetence());
            geradorEnvelope2.setUF(getUF());
            geradorEnvelope2.setHashArquivo(getFileHash());
            geradorEnvelope2.setNome(getName());
            geradorEnvelope2.setNI(getNi(), getNiType().getCodigo());
            geradorEnvelope2.setAreaReservada(getValidatorData());
            if (hasSignatures()) {
                assert getSignatureCount() == 1;
                geradorEnvelope2.setTamanhoAssinado(getSignedLength());
                geradorEnvelope2.addAssinatura(assinatura.getContent());
            }
            geradorEnvelope2.setComentarioAssinatura("Assinado pelo Receitanet");
            geradorEnvelope2.setControleRFB(getControlNumber());
            try {
                envelope = geradorEnvelope2.gerarEnvelope();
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
        return dados.getHeaderTag();
    }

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
        return dados.hasNoTrailer();
    }

    @Override
    public final Integer getFileTypeCode() {
        return dados.getSequenceNumber();
    }

    @Override
    public final Integer getPeriodCompetence() {
        return dados.getReserved1();
    }

    @Override
    public final Integer getCompetenceYear() {
        return dados.getReserved2();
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
        return dados.getVersionDigit();
    }

    @Override
    public final Long getSignedLength() {
        ArquivoDeclaracao arquivoDeclaracao = this;
        return new Long(tamanho);
    }

    @Override
    public final String getUF() {
        return dados.getEventCode();
    }

    @Override
    public final Integer getVersion() {
        return dados.getRegistrationNumber();
    }

    @Override
    public final Window getJanela() {
        return janela;
    }

    @Override
    public final void finalizeEnvelope() {
        calcularResumo();
        getFileHash();
    }

    @Override
    public final String getFileExercise() {
        return dados.getOwnerCode();
    }

    @Override
    public final Map getExtraData() {
        return new HashMap();
    }

    @Override
    public final byte[] calcularResumo() {
        if (resumo != null) {
            return resumo.clone();
        }
        if (digest == null) {
            return super.calcularResumo();
        }
        if (getSignatureCount() != 0) {
            digest.update(gerarEnvelope());
        }
        resumo = digest.digest();
        return resumo.clone();
    }
}
