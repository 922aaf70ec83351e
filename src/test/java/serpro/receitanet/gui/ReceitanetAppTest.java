/*
 * Drives the real Swing application through its main window. abrirJanela reuses a showing
 * MainFrame or starts the program once, so every test in the JVM shares one window and must leave
 * it in a usable state. componentes gathers components by type, and botao finds buttons through
 * it. The tests use these helpers to check the main window's buttons, its focus policy, that a
 * second start opens no new window, the About dialog, and the dialog that shows the help address.
 * Swing state is changed on the event thread, and the tests poll from their own thread.
 */
package serpro.receitanet.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

import serpro.receitanet.ConfigPaths;
import serpro.receitanet.Mensagens;

public class ReceitanetAppTest {

    /**
     * Polls up to 100 times with 100 ms sleeps, about 10 seconds in all. Only the first pass that
     * finds no window deletes the status file and calls main, so a window left by an earlier test
     * is returned without restarting the program.
     */
    static MainFrame abrirJanela() throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof MainFrame && f.isShowing()) {
                    return (MainFrame) f;
                }
            }
            if (i == 0) {
                new File(MainFrame.statusFilePath).delete();
                ReceitanetApp.main(new String[0]);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("a janela principal não abriu");
    }

    /**
     * Depth-first walk that adds every descendant of c that is an instance of tipo, nested ones
     * included, but never c itself. It returns the same list it was given, so callers pass a fresh
     * ArrayList.
     */
    static List componentes(Container c, Class tipo, List lista) {
        for (Component filho : c.getComponents()) {
            if (tipo.isInstance(filho)) {
                lista.add(filho);
            }
            if (filho instanceof Container) {
                componentes((Container) filho, tipo, lista);
            }
        }
        return lista;
    }

    static AbstractButton botao(Container c, String nome) {
        for (Object b : componentes(c, AbstractButton.class, new ArrayList())) {
            // A button matches if the Name value of its Action or its own text equals nome. This
            // finds both Action-built buttons and plain ones. The first match in traversal order
            // wins, and no match fails the test with an AssertionError.
            Object acao = ((AbstractButton) b).getAction() == null ? null
                    : ((AbstractButton) b).getAction().getValue("Name");
            if (nome.equals(acao) || nome.equals(((AbstractButton) b).getText())) {
                return (AbstractButton) b;
            }
        }
        throw new AssertionError("sem botão " + nome);
    }

    /**
     * Fails the test if any label, button or text component inside c has text containing "!".
     */
    static void semChavesAusentes(Container c) {
        for (Object o : componentes(c, JLabel.class, new ArrayList())) {
            String texto = ((JLabel) o).getText();
            assertFalse(texto, texto != null && texto.contains("!"));
        }
        for (Object o : componentes(c, AbstractButton.class, new ArrayList())) {
            String texto = ((AbstractButton) o).getText();
            assertFalse(texto, texto != null && texto.contains("!"));
        }
        for (Object o : componentes(c, JTextComponent.class, new ArrayList())) {
            assertFalse(((JTextComponent) o).getText().contains("!"));
        }
    }

    @Test
    public void aJanelaPrincipalAbreESobreMostraAVersao() throws Exception {
        final MainFrame janela = abrirJanela();
        // outra classe de teste pode ter deixado uma declaração carregada na mesma janela
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ((MainPanel) componentes(janela, MainPanel.class, new ArrayList()).get(0)).reset();
            }
        });
        assertEquals("Receitanet", janela.getTitle());
        semChavesAusentes(janela);
        assertFalse(botao(janela, "Enviar").isEnabled());
        assertTrue(botao(janela, "Carregar").isEnabled());
        assertTrue(botao(janela, "Sair").isEnabled());
        assertFalse(componentes(janela, JTextComponent.class, new ArrayList()).isEmpty());
        // com todos os botões desativados, a tabulação para trás não acha a quem passar o foco
        final MainPanel painel = (MainPanel) componentes(janela, MainPanel.class, new ArrayList()).get(0);
        // Runs on the event thread. An assertion failing there is wrapped by invokeAndWait in an
        // InvocationTargetException, which still fails the test.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                botao(janela, "Carregar").setEnabled(false);
                botao(janela, "Sair").setEnabled(false);
                // With both buttons disabled, the policy must report no last component. Both are
                // re-enabled afterwards so that later checks and tests see them enabled.
                assertEquals(null, painel.getFocusTraversalPolicy().getLastComponent(painel));
                botao(janela, "Carregar").setEnabled(true);
                botao(janela, "Sair").setEnabled(true);
            }
        });
        // uma segunda partida não abre outra janela
        new AbrirJanelaPrincipal().run();
        // Counts the showing MainFrames after the second start; exactly one must remain.
        int principais = 0;
        for (Frame f : Frame.getFrames()) {
            if (f instanceof MainFrame && f.isShowing()) {
                principais++;
            }
        }
        assertEquals(1, principais);

        // invokeLater lets this thread go on to poll for the dialog even if the click keeps the
        // event thread busy.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                botao(janela, "Sobre").doClick();
            }
        });
        AboutDialog sobre = null;
        // Waits at most 50 × 100 ms for a showing AboutDialog owned by the main window.
        for (int i = 0; i < 50 && sobre == null; i++) {
            Thread.sleep(100);
            for (Window w : janela.getOwnedWindows()) {
                if (w instanceof AboutDialog && w.isShowing()) {
                    sobre = (AboutDialog) w;
                }
            }
        }
        assertNotNull(sobre);
        semChavesAusentes(sobre);
        JTextArea comentario = (JTextArea) componentes(sobre, JTextArea.class, new ArrayList()).get(0);
        assertTrue(comentario.getText().contains(ConfigPaths.getConfigDir().getAbsolutePath()));
        final AboutDialog dialogo = sobre;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Fires the root pane's "ESCAPE" action directly with a null event, then expects
                // the dialog to be hidden.
                dialogo.getRootPane().getActionMap().get("ESCAPE").actionPerformed(null);
            }
        });
        assertFalse(sobre.isShowing());
    }

    @Test
    public void linkDeAjudaMostraOEnderecoSemNavegador() throws Exception {
        final MainFrame janela = abrirJanela();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                botao(janela, "Ajuda").doClick();
            }
        });
        // The expected address is read from the message bundle, so the test follows whatever that
        // key holds.
        String endereco = Mensagens.getString("apresentacao.url.ajuda");
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            // Searches all windows, not only those owned by the main window. The matching dialog
            // is disposed so it does not linger into later tests.
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    List campos = componentes((Container) w, JTextField.class, new ArrayList());
                    if (!campos.isEmpty() && endereco.equals(((JTextField) campos.get(0)).getText())) {
                        w.dispose();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("o endereço da ajuda não foi mostrado");
    }
}
