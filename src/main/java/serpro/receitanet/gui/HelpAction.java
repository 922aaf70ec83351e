/*
 * Action labelled "Ajuda" that opens help for a key. When built to read from a file, ConfigPaths
 * turns the key into a URL; otherwise the key names a message whose text is the URL. Either way
 * the result goes to UiHelper.openUrl with the triggering component as parent. An IOException from
 * that path becomes an error dialog carrying the wrapped "ajuda.nao.encontrada" message.
 */
package serpro.receitanet.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import serpro.receitanet.ConfigPaths;
import serpro.receitanet.Mensagens;

public final class HelpAction extends AbstractAction {
    private final String resourceKey;
    /**
     * Picks how resourceKey becomes a URL in actionPerformed: true resolves it through the
     * configuration paths, false looks it up as a message.
     */
    private boolean fromFile;

    public HelpAction(String key, Icon icon, boolean file) {
        super("Ajuda", icon);
        this.resourceKey = key;
        this.fromFile = file;
    }

    public HelpAction(String s) {
        // The single-key form has no icon and always resolves through the configuration paths.
        this(s, (Icon) null, true);
        // Binds F1 (no modifiers) as the accelerator; the name is set again after
        // the delegating constructor.
        this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        this.putValue(NAME, "Ajuda");
    }

    public final void actionPerformed(ActionEvent e) {
        // Events from non-component sources are ignored, because the source serves as the parent
        // for both the opener and the error dialog.
        if (!(e.getSource() instanceof Component)) {
            return;
        }
        Component parent = (Component) e.getSource();
        try {
            if (this.fromFile) {
                UiHelper.openUrl(parent, ConfigPaths.resolveConfigUrl(this.resourceKey));
            } else {
                UiHelper.openUrl(parent, Mensagens.getString(this.resourceKey));
            }
        } catch (IOException exception) {
            String message = UiHelper.wrapText(Mensagens.getString("ajuda.nao.encontrada"));
            // Shown as an error, parented to the source's window.
            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parent),
                    message, "Receitanet", JOptionPane.ERROR_MESSAGE);
        }
    }
}
