package serpro.receitanet.gui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

import serpro.receitanet.Mensagens;

/**
 * Seletor de arquivos que filtra declarações. O bloco estático define os rótulos e mnemônicos do diálogo a partir do
 * arquivo de mensagens.
 * 
 */
@SuppressWarnings("serial")
public final class ReceiptFileChooser extends JFileChooser {
	static {
		// Runs once, when the class is loaded. It writes global UIManager defaults, so these
		// labels and mnemonics apply to every JFileChooser built afterwards in this JVM, because
		// the chooser UI reads them at construction. Keys are suffixes of "FileChooser." and
		// values are message keys.
		final Map rotulos = new HashMap();
		rotulos.put("cancelButtonText", "dialogo.arquivo.cancel"); //$NON-NLS-1$ //$NON-NLS-2$
		rotulos.put("openButtonText", "dialogo.arquivo.open"); //$NON-NLS-1$ //$NON-NLS-2$
		rotulos.put("cancelButtonToolTipText", "dialogo.arquivo.cancel.tip"); //$NON-NLS-1$ //$NON-NLS-2$
		rotulos.put("openButtonToolTipText", "dialogo.arquivo.open.tip"); //$NON-NLS-1$
		rotulos.put("lookInLabelText", "dialogo.arquivo.lookin"); //$NON-NLS-1$
		rotulos.put("fileNameLabelText", "dialogo.arquivo.filename"); //$NON-NLS-1$ //$NON-NLS-2$
		rotulos.put("filesOfTypeLabelText", "dialogo.arquivo.filetype"); //$NON-NLS-1$ //$NON-NLS-2$

		for (Iterator i = rotulos.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String message = Mensagens.getString((entry.getValue()).toString());
			UIManager.put("FileChooser." + entry.getKey(), message); //$NON-NLS-1$
		}

		final Map mnem = new HashMap();
		mnem.put("cancelButtonMnemonic", "dialogo.arquivo.cancel.mnemonico"); //$NON-NLS-1$ //$NON-NLS-2$
		mnem.put("openButtonMnemonic", "dialogo.arquivo.open.mnemonico"); //$NON-NLS-1$ //$NON-NLS-2$
		mnem.put("lookInLabelMnemonic", "dialogo.arquivo.lookin.mnemonico"); //$NON-NLS-1$ //$NON-NLS-2$
		mnem.put("fileNameLabelMnemonic", "dialogo.arquivo.filename.mnemonico"); //$NON-NLS-1$ //$NON-NLS-2$
		mnem.put("filesOfTypeLabelMnemonic", "dialogo.arquivo.filetype.mnemonico"); //$NON-NLS-1$ //$NON-NLS-2$

		for (Iterator i = mnem.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			char mnemonico = Mensagens.getCaractere(entry.getValue().toString());
			// Mnemonics are stored as the Integer code of the character, e.g. 'A' becomes 65.
			UIManager.put("FileChooser." + entry.getKey(), new Integer(mnemonico)); //$NON-NLS-1$
		}

		// Global default that makes the chooser UI hide folder creation.
		UIManager.put("FileChooser.readOnly", Boolean.TRUE); //$NON-NLS-1$
	}

	/**
	 * Constrói o diálogo de seleção de arquivos. Filtra por arquivos de declaração, ou por todos os arquivos.
	 */
	ReceiptFileChooser() {
		super();
		// The stock accept-all filter is removed. The own all-files filter takes its place after
		// the declaration filter, which is preselected.
		setAcceptAllFileFilterUsed(false);
		addChoosableFileFilter(FiltroDeclaracao.instancia);
		addChoosableFileFilter(FiltroTodosArquivos.instancia);
		setFileFilter(FiltroDeclaracao.instancia);
		setDialogTitle(Mensagens.getString("dialogo.arquivo.titulo")); //$NON-NLS-1$
		setMultiSelectionEnabled(false);
	}
}
