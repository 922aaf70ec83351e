package serpro.receitanet;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Troca, nos testes, o valor de uma configuração (o cache que Mensagens consulta antes dos recursos).
 */
public final class Configuracao {

    public static void definir(String chave, String valor) {
        try {
            Field campo = Mensagens.class.getDeclaredField("cache");
            campo.setAccessible(true);
            Map cache = (Map) campo.get(null);
            // null removes the key rather than storing null; the map is static and shared, so
            // tests must undo every override this way.
            if (valor == null) {
                cache.remove(chave);
            } else {
                cache.put(chave, valor);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Configuracao() {
    }
}
