/*
 * Base of the application's unchecked errors. Its constructors turn a message key into text
 * through Mensagens, and fluent setters attach a log level, a detail string and a numeric code
 * that registrarLog and getCode read later. getMessage adds a fixed not-transmitted banner unless
 * the text starts with the $ marker.
 */
package serpro.receitanet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for all {@code serpro.receitanet} unchecked exceptions.
 * 
 */
public abstract class ErroReceitanet extends RuntimeException {

    /**
     * Zero until withCode sets it.
     */
    private int code;

    private String detail;

    /**
     * WARNING unless asSevere or asInfo changes it; registrarLog logs at this level.
     */
    private Level logLevel = Level.WARNING;

    public ErroReceitanet() {

    }

    public ErroReceitanet(String mensagem) {
        super(Mensagens.getString(mensagem));
    }

    public ErroReceitanet(Throwable causa) {
        super(causa);

    }

    public ErroReceitanet(String mensagem, Throwable causa) {

        super(Mensagens.getString(mensagem), causa);

    }

    public ErroReceitanet(String mensagem, String[] args, Throwable causa) {
        super(Mensagens.formatar(mensagem, args), causa);
    }

    public final ErroReceitanet asSevere() {
        this.logLevel = Level.SEVERE;

        return this;
    }

    public final ErroReceitanet asInfo() {
        this.logLevel = Level.INFO;

        return this;
    }

    public final void registrarLog() {

        String inner = "";
        // inclui o stack trace da causa no log.
        Throwable th = getCause();

        if (th != null) {
            StringWriter sw = new StringWriter();

            // The cause's stack trace is embedded as text between [[ and ]]; this part is empty
            // when there is no cause.
            th.printStackTrace(new PrintWriter(sw));
            inner = sw.getBuffer().toString();
        }

        if (this.detail != null) {
            Logger.getLogger("serpro.receitanet").log(this.logLevel,
                    "Exceção registrada. (" + detail + ")[[" + inner + "]]",

                    this);
        } else {
            Logger.getLogger("serpro.receitanet").log(this.logLevel, "Exceção registrada.[[" + inner + "]]", this);
        }
    }

    public final ErroReceitanet withDetail(String detail) {

        this.detail = detail;

        return this;
    }

    @Override
    public String getMessage() {

        String orig = super.getMessage();

        // For example, "$Tempo esgotado" is returned as "Tempo esgotado", while "Tempo esgotado"
        // comes back after the two-line banner; null or empty text is returned unchanged.
        if (orig == null || orig.length() == 0) {
            return orig;
        } else if (orig.charAt(0) != '$') {
            return "ERRO!\nO ARQUIVO NÃO FOI TRANSMITIDO.\n" + orig;
        } else {
            return orig.substring(1); // strip the $ marker.
        }
    }

    public final int getCode() {
        return this.code;
    }

    public final ErroReceitanet withCode(int code) {
        this.code = code;
        return this;
    }
}
