package serpro.receitanet;

import java.util.HashMap;

/**
 * Relaciona as chaves do mapa de envio do SPED ao tipo que cada valor deve ter: as do Receitanet,
 * menos as que um arquivo do SPED não tem, e mais a chave do validador.
 */
final class TiposValidacaoSped extends HashMap
{
    TiposValidacaoSped()
    {
        // HashMap's constructor copies the FieldTypeMap entries, so the removals and the put below
        // never touch FieldTypeMap.
        super(new FieldTypeMap());

        remove("nome");
        remove("exercicioPA");
        remove("exercicioArquivo");
        remove("versaoPA");
        remove("identificadorSistema");
        remove("controleRFB");

        put("dadosValidadorChave", byte[].class);
    }
}
