package serpro.receitanet;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Classe utilizada para fazer o gerenciamento das mensagens, rótulos e recursos internacionalizáveis.
 */
public final class Mensagens {

    /**
     * Recursos de mensagens de interface gráfica.
     */
    private static final ResourceBundle recursosGui =
        ResourceBundle.getBundle("serpro.receitanet.recursos.gui");

    /**
     * Recursos de mensagens relacionadas ao Receitanet.
     */
    private static final ResourceBundle recursosReceitanet =
        ResourceBundle.getBundle("serpro.receitanet.recursos.receitanet");

    /**
     * Cache de mensagens consultado antes dos recursos.
     */
    private static final Map cache = new HashMap();

    /**
     * Formata uma mensagem através de sua descrição no recurso.
     *
     * @param messageKey Descrição da mensagem no recurso.
     * @param arguments Argumentos passados para a mensagem.
     * @return Mensagem formatada pela API <i>MessageFormat</i>.
     * @see MessageFormat#format(String,Object[])
     */
    public static String formatar(final String messageKey, final Object[] arguments) {
        return MessageFormat.format(getString(messageKey), arguments);
    }

    /**
     * Obtém o primeiro caractere de uma mensagem pura.
     *
     * @param messageKey Descrição da mensagem no recurso.
     * @return Primeiro caractere da mensagem pura obtida no recurso.
     */
    public static char getCaractere(final String messageKey) {
        // Throws StringIndexOutOfBoundsException if the resolved message is empty.
        return getString(messageKey).charAt(0);
    }

    /**
     * Retorna uma string carregada através de uma mensagem ou rótulo no recurso.
     *
     * @param chave Descrição da mensagem ou rótulo no recurso.
     * @return String contida em um bloco de internacionalização de acordo com sua descrição.
     */
    public static String getString(final String chave) {
        // Nothing in this class writes to the cache, so lookups normally go to the bundles.
        if (cache.containsKey(chave)) {
            return (String) cache.get(chave);
        } else {
            try {
                // The GUI bundle takes precedence; any failure there falls back to the Receitanet
                // bundle.
                return recursosGui.getString(chave);
            } catch (final Exception e) {
                try {
                    return recursosReceitanet.getString(chave);
                } catch (final MissingResourceException mre) {
                    // A key missing from both bundles never throws; it comes back wrapped, e.g.
                    // "x" returns "!x!".
                    return '!' + chave + '!';
                }
            }
        }
    }

    /**
     * Retorna o valor booleano de uma descrição de chave, carregado a partir do recurso.
     *
     * @param chave Descrição da chave no recurso.
     * @return Valor booleano da chave carregado a partir do recurso.
     */
    public static boolean getBoolean(final String chave) {
        // Only "true" in any case gives true; a missing key returns "!key!" and therefore false.
        return Boolean.valueOf(getString(chave)).booleanValue();
    }

    private Mensagens() {
    }
}
