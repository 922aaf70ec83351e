/*
 * File filter usable by both Swing file choosers and java.io listings, shared as a single
 * instance. It accepts directories and files whose name ends with the configured declaration
 * extension, ignoring case, but rejects a name made only of the extension.
 */
package serpro.receitanet.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import serpro.receitanet.Mensagens;

public final class FiltroDeclaracao extends FileFilter implements java.io.FileFilter {
    public static final FiltroDeclaracao instancia = new FiltroDeclaracao();
    private static final String extensao = Mensagens.getString("extensao.arquivos.declaracao").toUpperCase();

    private FiltroDeclaracao() {
    }

    @Override
    public final boolean accept(File f) {
        String nome = f.getName().toUpperCase();
        return f.isDirectory() || (!nome.equals(extensao) && nome.endsWith(extensao));
    }

    @Override
    public final String getDescription() {
        return Mensagens.getString("descricao.arquivos.declaracao");
    }
}
