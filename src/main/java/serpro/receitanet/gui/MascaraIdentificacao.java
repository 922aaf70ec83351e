package serpro.receitanet.gui;

import serpro.receitanet.Mensagens;
import serpro.receitanet.util.Misc;

public final class MascaraIdentificacao {
    private static final char caractereDigito = Mensagens.getCaractere("mascara.identificacao.digito");
    private static final String mascaraControle = Mensagens.getString("mascara.identificacao.controle");

    public final String formatar(String input) {
        int i = 0;
        String mascara = mascaraControle;
        String resultado = Misc.preencherComZerosAEsquerda(input, 10);
        StringBuffer buffer = new StringBuffer();
        for (int i2 = 0; i2 < mascara.length(); i2++) {
            char caractere = mascara.charAt(i2);
            if (caractere == caractereDigito) {
                buffer.append(resultado.charAt(i));
                i++;
            } else {
                buffer.append(caractere);
            }
        }
        return buffer.toString();
    }
}
