/*
 * Left-pads the input with zeros to 10 characters and pours them into the configured mask. Each
 * placeholder character takes the next padded character, and every other mask character is copied.
 * For example, "123" becomes "0000000123", and a mask of nine placeholders, a dash and one
 * placeholder would yield "000000012-3".
 */
package serpro.receitanet.gui;

import serpro.receitanet.Mensagens;
import serpro.receitanet.util.Misc;

public final class MascaraIdentificacao {
    private static final char caractereDigito = Mensagens.getCaractere("mascara.identificacao.digito");
    private static final String mascaraControle = Mensagens.getString("mascara.identificacao.controle");

    public final String formatar(String input) {
        int indiceDigito = 0;
        String resultado = Misc.preencherComZerosAEsquerda(input, 10);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < mascaraControle.length(); i++) {
            char caractere = mascaraControle.charAt(i);
            if (caractere == caractereDigito) {
                buffer.append(resultado.charAt(indiceDigito));
                indiceDigito++;
            } else {
                buffer.append(caractere);
            }
        }
        return buffer.toString();
    }
}
