/*
 * File-chooser filter that accepts every file and directory, shared through one static instance.
 */
package serpro.receitanet.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public final class FiltroTodosArquivos extends FileFilter {
    public static final FileFilter instancia = new FiltroTodosArquivos();

    @Override
    public final boolean accept(File f) {
        return true;
    }

    @Override
    public final String getDescription() {
        return "Todos os arquivos";
    }
}
