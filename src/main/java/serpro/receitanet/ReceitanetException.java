/*
 * The constructors pass a message key, optional arguments and a cause to ErroReceitanet; the last
 * constructor also records a numeric code through withCode.
 */
package serpro.receitanet;

/**
 * Erros do programa que são capturados pelo tratador de erros.
 */
public final class ReceitanetException extends ErroReceitanet {

  public ReceitanetException() {
    super();
  }

  public ReceitanetException(String key) {
    super(key);
  }

  public ReceitanetException(String key, Throwable cause) {
    super(key, cause);
  }

  public ReceitanetException(String key, String[] args, Throwable cause) {
    super(key, args, cause);
  }

  public ReceitanetException(String key, Throwable cause, int code) {
    super(key, cause);
    withCode(code);
  }

}
