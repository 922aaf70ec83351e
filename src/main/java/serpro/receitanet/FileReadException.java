package serpro.receitanet;

/**
 * Falha de leitura de um arquivo
 */
public final class FileReadException extends ErroReceitanet {

  /**
   * The message key is fixed; only the cause varies.
   */
  public FileReadException() {
    super("msg.erro.leitura_arquivo");
  }

  public FileReadException(Throwable cause) {
    super("msg.erro.leitura_arquivo", cause);
  }

}
