/*
 * Represents a document to transmit whose metadata sits in an envelope. The envelope is either
 * read from the end of an existing file or generated from a map of fields. The file constructor
 * imports the envelope from the file and wraps the signatures it carries. The map constructor
 * validates the fields, reads signatures from given byte ranges of the file and imports the
 * generated envelope. Most getters delegate to that envelope. After sign, openStream and
 * getTotalLength serve the bytes before the envelope followed by a rebuilt envelope that
 * buildEnvelope caches.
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
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import jsignnet.aplicacao.Hash;
import jsignnet.erro.ErroAoLerAssinatura;

import serpro.receitanet.envelope.Envelope;
import serpro.receitanet.envelope.ExcecaoEnvelope;
import serpro.receitanet.envelope.GeradorEnvelope;
import serpro.receitanet.util.Misc;
import serpro.receitanet.util.PrefixInputStream;

public class EnvelopeDocument extends Receipt {

  private Window window;
  private File file;
  /**
   * Read only after sign has set it to the envelope start; before that, getSignedLength takes the
   * size recorded in the imported envelope.
   */
  private Long signedSize = new Long(0);
  /**
   * Stays null while the document carries no signatures, and getSignatureCount reports null as
   * zero.
   */
  private Signature[] signatures = null;
  /**
   * Filled by the first buildEnvelope call and returned unchanged by every later call.
   */
  private byte[] envelopeBytes;
  /**
   * True for the file constructor and false for the map constructor; it decides whether the
   * envelope already lies inside the file and whether sign is permitted.
   */
  private boolean fromFile;
  /**
   * Set only by sign; it switches openStream, getSignedLength and getTotalLength to the rebuilt
   * envelope.
   */
  private boolean signed;
  private Envelope envelope;

  /**
   * A false result from importar means the file is corrupt, while read or envelope errors become a
   * ServiceException; each raw signature blob is then wrapped in a Signature.
   */
  public EnvelopeDocument(File arquivo, Window janela) {
    fromFile = true;
    this.window = janela;
    this.file = arquivo;
    Envelope envelope = new Envelope();
    try {
      if (!envelope.importar(arquivo)) {
        throw new VerificationException("msg.erro.arquivo_invalido.arquivo_corrompido");
      }
    } catch (IOException e) {
      throw new ServiceException("msg.erro.leitura_arquivo");
    } catch (ExcecaoEnvelope e) {
      throw new ServiceException("msg.erro.leitura_arquivo");
    }   
    this.envelope = envelope;
    // As assinaturas que o envelope traz são verificadas antes do envio.
    byte[][] assinaturas = envelope.getAssinaturas();
    // With no signatures the array stays null, which keeps getSignatureCount at zero, as sign
    // requires.
    if (assinaturas.length > 0) {
      this.signatures = new Signature[assinaturas.length];
      for (int i = 0; i < assinaturas.length; i++) {
        this.signatures[i] = new Signature(assinaturas[i]);
      }
    }
  }

  /**
   * verifyFields checks the entries against the type map before loadFromMap casts them. The
   * existence check runs after loading because only loadFromMap sets file.
   */
  public EnvelopeDocument(Map dados) {

    fromFile = false;

    verifyFields(dados, Receitanet.MAPA_VALIDACAO_TIPOS);
    loadFromMap(dados);

    if (!this.file.exists() || !this.file.isFile()) {
      throw new VerificationException("msg.erro.arquivo_invalido.arquivo_inexistente");
    }
  }

  @Override
  public final String getLabel() {
    // Falls back to the inherited label when the envelope has no label name.
    if (this.envelope.getRotuloNome() != null) {
      return this.envelope.getRotuloNome();
    } else {
      return super.getLabel();
    }

  }

  /**
   * Copies each map entry into a GeradorEnvelope and then imports the generated bytes, so every
   * getter reads an envelope parsed the same way as in the file case. Keys must be present with
   * the types already checked.
   */
  private void loadFromMap(Map dados) {
    file = (File) dados.get("arquivo");
    window = (Window) dados.get("janela");

    GeradorEnvelope ge = new GeradorEnvelope();

    ge.setCompetencia((Integer) dados.get("anoCompetencia"), (Integer) dados.get("periodoCompetencia"));
    ge.setPendenciaUpload((String) dados.get("criticaPendenciaUpload"));
    ge.setAreaReservada((byte[]) dados.get("dadosValidador"));
    ge.setExercicioPGD((String) dados.get("exercicioPA"));
    ge.setExercicioArquivo((String) dados.get("exercicioArquivo"));
    ge.setHashArquivo((byte[]) dados.get("hashArquivo"));
    ge.setCodigoTipoArquivo((Integer) dados.get("idArquivo"));
    ge.setSistema((String) dados.get("identificadorSistema"));
    ge.setNI((String) dados.get("NI"), (String) dados.get("tipoNI"));
    ge.setNome((String) dados.get("nome"));

    String controleRFB = (String) dados.get("controleRFB");

    long controle = 0;

    // The control number must parse as a long and pass Misc.eValidoControleRFB, and both failures
    // raise the same ErroAcionamento; for example "12a" fails at parsing.
    try {
      controle = Long.parseLong(controleRFB);
    } catch (NumberFormatException ex) {
      throw new ErroAcionamento("msg.erro.envelope");
    }

    if (!Misc.eValidoControleRFB(controle)) {
      throw new ErroAcionamento("msg.erro.envelope");
    }

    ge.setControleRFB(controle);
    ge.setRetificadora((Integer) dados.get("retificador"));

    int qtdAssinaturas = (Integer) dados.get("quantidadeAssinaturas");

    // The signatures are read from the file set above before their contents are added to the
    // generator.
    if (qtdAssinaturas > 0) {
      loadSignatures(qtdAssinaturas, dados);
      for (int i = 0; i < this.signatures.length; i++) {
        ge.addAssinatura(this.signatures[i].getContent());
      }
    }

    ge.setTamanhoAssinado((Long) dados.get("tamanhoArquivoSemAssinatura"));
    ge.setUF((String) dados.get("UF"));
    ge.setVersaoPGD((Integer) dados.get("versaoPA"));
    ge.setDesenvolvimento((Boolean) dados.get("versaoDesenvolvimento"));

    // Dados adicionais com prefixo ext_ vao para o envelope
    for (Iterator it = dados.entrySet().iterator(); it.hasNext();) {
      Entry k = (Entry) it.next();

      // Only keys outside the validation map qualify, and only when the key and value are Strings
      // and the key starts with ext_ in any case; for example "EXT_Origem" is stored as "Origem".
      if (!Receitanet.MAPA_VALIDACAO_TIPOS.containsKey(k.getKey())) {
        if (k.getKey() instanceof String
            && (!(k.getKey() instanceof String) || k.getValue() instanceof String))
          if (((String) k.getKey()).toLowerCase().startsWith("ext_")) {
            ge.addExtra(stripExtPrefix((String) k.getKey()), (String) k.getValue());
          }
      }

    }

    // Re-importing the generated bytes gives this.envelope the same parsed form that the file
    // constructor produces.
    this.envelope = new Envelope();

    try {
      if (!this.envelope.importar(ge.gerarEnvelope())) {
        throw new ErroAcionamento("msg.erro.envelope");
      }
    } catch (ExcecaoEnvelope e) {
      throw new ServiceException("msg.erro.envelope", e);
    }

  }

  /**
   * Removes the four-character prefix whatever its case and keeps the rest as it is; a key without
   * the prefix raises IllegalArgumentException.
   */
  static String stripExtPrefix(String key) {
    if (!key.toLowerCase().startsWith("ext_")) {
      throw new IllegalArgumentException("Nome de dado adicional deve possuir o prefixo ext_");
    }
    return key.substring("ext_".length());
  }

  /**
   * Both position arrays must have exactly qtdAssinaturas entries; for example, a count of 2 with
   * arrays of lengths 2 and 1 raises ErroAcionamento. Each Signature reads its bytes between the
   * matching start and end through one shared RandomAccessFile.
   */
  private void loadSignatures(int qtdAssinaturas, Map dados) {

    long[] inicioAssinaturas = (long[]) dados.get("listaPosicoesInicioAssinaturas");
    long[] finalAssinaturas = (long[]) dados.get("listaPosicoesFimAssinaturas");

    if (qtdAssinaturas == inicioAssinaturas.length
        && qtdAssinaturas == finalAssinaturas.length) {
      RandomAccessFile alvo = null;
      try {
        alvo = new RandomAccessFile(file, "r");
        this.signatures = new Signature[qtdAssinaturas];
        for (int i = 0; i < qtdAssinaturas; i++) {
          this.signatures[i] = new Signature(alvo, inicioAssinaturas[i], finalAssinaturas[i]);
        }
      } catch (FileNotFoundException fnfe) {
        throw new VerificationException("msg.erro.arquivo_invalido.arquivo_inexistente", fnfe)
            .asSevere();
      } catch (ErroAoLerAssinatura e) {
        throw new VerificationException("msg.erro.assinatura_invalida", e).asSevere();
      } finally {
        // The signatures are read whole, so the file is closed on success and on error alike.
        if (alvo != null) {
          try {
            alvo.close();
          } catch (IOException e) {
            // falha ao fechar é ignorada
          }
        }
      }
    } else {
      throw new ErroAcionamento("erro.acionamento")
          .withDetail("Quantidade de assinaturas é incompatível com a lista de assinaturas.")
          .asSevere();
    }
  }

  /**
   * Allowed only for a certifiable envelope read from a file that has no signatures yet. The SHA-1
   * digest covers the bytes before the envelope, and a null digest is treated as the user
   * cancelling. Setting signedSize to the envelope start makes later streams cut the file there.
   */
  @Override
  public final void sign(AssinadorDigital signer) {
    boolean permitido = this.envelope.eCertificavel()
        && this.getSignatureCount() == 0 && this.fromFile;
    if (!permitido) {
      throw new ErroAssinatura("msg.erro.assinatura_impedida");
    }
    assert fromFile : "Só é possível assinar caso o envelope esteja presente no arquivo físico.";
    byte[] digest = signer.calcularDigest(openSignedStream(), Hash.SHA1);
    if (null == digest) {
      throw new ErroCancelamento("cancelamento.assinatura");
    }
    // With a count of zero the array is still null here, so a single slot is allocated for the new
    // signature.
    if (null == this.signatures) {
      this.signatures = new Signature[1];
    }
    this.signatures[0] = new Signature(digest);
    signedSize = new Long(getEnvelopeStart());
    signed = true;
  }

  @Override
  public final Integer getCompetenceYear() {
    return new Integer(this.envelope.getAnoCompetencia());
  }

  @Override
  public final File getArquivo() {
    return this.file;
  }

  @Override
  public final Signature[] getSignatures() {
    return signatures;
  }

  /**
   * There are three cases. An unsigned file document streams the file unchanged. A signed file
   * document streams the first getSignedLength bytes and then the rebuilt envelope. A map document
   * streams the whole file followed by the built envelope. A file that has gone away becomes
   * ErroSistema.
   */
  @Override
  public final InputStream openStream() {
    try {
      if (signed || !fromFile) {
        Vector v = new Vector(2);
        if (fromFile) {
          v.add(new PrefixInputStream(new BufferedInputStream(new FileInputStream(file)),
              getSignedLength().longValue()));
        } else {
          v.add(new BufferedInputStream(new FileInputStream(file)));
        }
        v.add(new ByteArrayInputStream(buildEnvelope()));
        return new SequenceInputStream(v.elements());
      } else {
        return new BufferedInputStream(new FileInputStream(file));
      }
    } catch (FileNotFoundException e) {
      throw new ErroSistema("erro.arquivo_apagado", e);
    }
  }

  @Override
  public final long getControlNumber() {
    return this.envelope.getControleRFB();
  }

  @Override
  public final String getPendingUploadNote() {
    return this.envelope.getCriticaPendenciaUpload();
  }

  @Override
  public final byte[] getValidatorData() {
    return this.envelope.getDadosValidador();
  }

  @Override
  public final byte[] getDadosValidadorChave() {
    return null;
  }

  @Override
  public final String getExercise() {
    return this.envelope.getExercicioPA();
  }

  @Override
  public final byte[] getFileHash() {
    return this.envelope.getHashArquivo();
  }

  @Override
  public final Integer getFileTypeCode() {
    return new Integer(this.envelope.getCodigoTipoArquivo());
  }

  @Override
  public final String getSystem() {
    return this.envelope.getSistema();
  }

  @Override
  public final String getComment() {
    return null;
  }

  @Override
  public final Window getJanela() {
    return this.window;
  }

  @Override
  public final String getNi() {
    return this.envelope.getNI();
  }

  @Override
  public final String getName() {
    return this.envelope.getNome();
  }

  @Override
  public final int getSignatureCount() {
    if (null == signatures)
      return 0;
    else
      return signatures.length;
  }

  @Override
  public final Integer getPeriodCompetence() {
    return new Integer(this.envelope.getPeriodoCompetencia());
  }

  @Override
  public final int getRectifier() {
    return this.envelope.getRetificador();
  }

  /**
   * A map document has its envelope appended, so the envelope starts at the current file length; a
   * file document reads the position from its envelope.
   */
  @Override
  public final long getEnvelopeStart() {
    if (!fromFile)
      return file.length();
    return this.envelope.getPosicaoEnvelope();
  }

  /**
   * After sign, the stored size takes precedence over the size recorded in the imported envelope.
   */
  @Override
  public final Long getSignedLength() {
    if (signed)
      return signedSize;
    return new Long(this.envelope.getTamanhoAssinado());
  }

  /**
   * An unsigned file document is sent as is, so its total is the file length. Otherwise the total
   * is the prefix plus the built envelope; for example, a start of 1000 and a 300-byte envelope
   * give 1300.
   */
  @Override
  public final long getTotalLength() {
    if (!signed && fromFile)
      return file.length();
    return buildEnvelope().length + getEnvelopeStart();
  }

  @Override
  public final TipoNumeroInscricao getNiType() {
    return TipoNumeroInscricao.porCodigo(this.envelope.getTipoNI());
  }

  @Override
  public final String getUF() {
    return this.envelope.getUF();
  }

  @Override
  public final Integer getVersion() {
    return new Integer(this.envelope.getVersaoPA());
  }

  @Override
  public final boolean isDevelopment() {
    return this.envelope.eVersaoDesenvolvimento();
  }

  @Override
  public final boolean hasSignatures() {
    return getSignatureCount() > 0;
  }

  /**
   * First hashes the bytes before the envelope with MD5 and compares the result with the hash
   * stored in the envelope. It then verifies each signature over the first getSignedLength bytes
   * of the file, each with its own progress monitor. A mismatch or a failed signature raises
   * VerificationException.
   */
  @Override
  public final void verifyIntegrity() {
    byte[] calculated;
    try {
      ProgressMonitor pm = ProgressoVazio.getInstancia();
      calculated = Misc.calcularHash("MD5", openSignedStream(), pm);
      if (pm.foiCancelado())
        throw new ErroCancelamento("cancelamento.processamento");
    } catch (IOException ioe) {
      throw new FileReadException(ioe);
    } catch (NoSuchAlgorithmException e) {
      throw new ErroSistema("erro.imp.falta_algoritmo.md5");
    }
    if (!Arrays.equals(calculated, getFileHash())) {
      throw new VerificationException("msg.erro.arquivo_invalido.arquivo_corrompido").asSevere();
    }
    int nsigs = getSignatureCount();
    if (0 != nsigs) {
      Signature[] sigs = signatures;
      for (int i = 0; i < nsigs; i++) {
        ProgressMonitor pm = null;
        try {
          pm = ProgressMonitor.create(window);
          String pmTitle;
          // One shared title is used when all signatures share an algorithm; otherwise the title
          // names the position, so index 2 gives "Verificando 2a. assinatura".
          if (Signature.sameAlgorithm(sigs)) {
            pmTitle = "Verificando as assinaturas digitais.";
          } else {
            pmTitle = "Verificando "
                + (0 == i ? "primeira" : (1 == i ? "segunda" : (i + "a.")))
                + " assinatura";
          }
          pm.setTitle(pmTitle);
          pm.setMessage("Verificando...");
          if (!sigs[i].verify(file, getSignedLength().longValue(), pm)) {
            throw new VerificationException("msg.erro.arquivo_invalido.arquivo_corrompido");
          }
        } catch (FileNotFoundException e) {
          throw new VerificationException("msg.erro.arquivo_invalido.arquivo_inexistente");
        } catch (IOException e) {
          throw new VerificationException("msg.erro.arquivo_invalido.arquivo_corrompido");
        } finally {
          pm.close();
        }
      }
    }
  }

  @Override
  public final void finalizeEnvelope() {
    calcularResumo();
    this.envelope.getControleRFB();
  }

  @Override
  public final boolean isCertifiable() {
    return this.envelope.eCertificavel();
  }

  @Override
  public final String getFileExercise() {
    return this.envelope.getExercicioArquivo();
  }

  @Override
  public final Map getExtraData() {
    return this.envelope.getDadosExtras();
  }

  // Conteudo do arquivo anterior ao envelope
  private InputStream openSignedStream() {
    try {
      return new PrefixInputStream(new BufferedInputStream(new FileInputStream(file)),
          getEnvelopeStart());
    } catch (FileNotFoundException e) {
      throw new VerificationException("msg.erro.arquivo_invalido.arquivo_inexistente");
    }
  }

  /**
   * Regenerates an envelope from the imported envelope's fields, adding the signed size and the
   * content of signatures[0] when there are signatures. The result is kept in envelopeBytes.
   */
  private byte[] buildEnvelope() {
    if (envelopeBytes == null) {
      GeradorEnvelope gd = new GeradorEnvelope();
      gd.setDesenvolvimento(this.envelope.eVersaoDesenvolvimento());
      gd.setCertificavel(this.envelope.eCertificavel());
      gd.setRetificadora(this.envelope.getRetificador());
      gd.setSistema(this.envelope.getSistema());
      gd.setExercicioPGD(this.envelope.getExercicioPA());
      gd.setExercicioArquivo(this.envelope.getExercicioArquivo());

      gd.setCodigoTipoArquivo(this.getFileTypeCode());
      gd.setVersaoPGD(this.getVersion());
      gd.setCompetencia(this.getCompetenceYear(), this.getPeriodCompetence());

      gd.setUF(this.envelope.getUF());

      gd.setHashArquivo(this.getFileHash());

      gd.setControleRFB(this.envelope.getControleRFB());

      gd.setNome(this.envelope.getNome());

      gd.setNI(this.envelope.getNI(), this.getNiType().getCodigo());

      gd.setAreaReservada(this.envelope.getDadosValidador());

      // A null upload note is left unset in the generator.
      if (this.envelope.getCriticaPendenciaUpload() != null)
        gd.setPendenciaUpload(this.envelope.getCriticaPendenciaUpload());

      if (hasSignatures()) {
        assert getSignatureCount() == 1;
        gd.setTamanhoAssinado(getSignedLength());
        gd.addAssinatura(signatures[0].getContent());
      }

      for (Iterator it = getExtraData().entrySet().iterator(); it.hasNext();) {
        Entry k = (Entry) it.next();
        gd.addExtra((String) k.getKey(), (String) k.getValue());
      }

      // Every built envelope carries this fixed signature comment.
      gd.setComentarioAssinatura("Assinado pelo Receitanet");
      try {
        this.envelopeBytes = gd.gerarEnvelope();
      } catch (ExcecaoEnvelope e) {
        throw new ErroSistema("msg.erro.envelope.geracao");
      }
    }
    return this.envelopeBytes;
  }

}
