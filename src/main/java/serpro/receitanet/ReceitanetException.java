package serpro.receitanet;

public final class ReceitanetException extends ErroReceitanet {

  public ReceitanetException() {
    super();
  }

  public ReceitanetException(String code) {
    super(code);
  }

  public ReceitanetException(String code, Throwable cause) {
    super(code, cause);
  }

  public ReceitanetException(String code, String[] args, Throwable cause) {
    super(code, args, cause);
  }

  public ReceitanetException(String aKey, Throwable cause, int code) {
    super(aKey, cause);
    // Sets the numeric error code on top of the message key.
    withCode(code);
  }

}
