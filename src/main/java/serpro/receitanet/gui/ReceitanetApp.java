/*
 * Sets the system look and feel, then opens the help URL when the only argument is "-ajuda". Any
 * other arguments, or none, schedule the main window on the Swing event thread instead.
 */
package serpro.receitanet.gui;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import serpro.receitanet.Mensagens;

public class ReceitanetApp {
    public static void main(String[] args) throws ClassNotFoundException, IllegalAccessException, InstantiationException, UnsupportedLookAndFeelException {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        if (args.length != 1 || !args[0].equals("-ajuda")) {
            SwingUtilities.invokeLater(new AbrirJanelaPrincipal());
            return;
        }
        UiHelper.openUrl(null, Mensagens.getString("apresentacao.url.ajuda"));
    }
}
