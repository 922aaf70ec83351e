package serpro.receitanet.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Timer;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;

/**
 * Janela principal do gerenciador.
 * 
 * Possui constantes para tratar a reentrância no programa (segunda instância não é permitida) através do arquivo
 * 'receitanet.tmp', cujo 'timestamp' é atualizado periodicamente. Uma nova instância considera que outra está em
 * execução se o 'timestamp' gravado tiver no máximo 5 segundos.
 * 
 * Este arquivo 'receitanet.tmp' é gravado em 'java.io.tmpdir', o diretório temporário do sistema.
 * 
 */
@SuppressWarnings("serial")
public final class MainFrame extends JFrame {
	/**
	 * Package-visible so other GUI classes use the same file path.
	 */
	static final String statusFilePath = System.getProperty("java.io.tmpdir") + File.separator + "receitanet.tmp"; //$NON-NLS-1$ //$NON-NLS-2$

	public MainFrame() {
		super("Receitanet"); //$NON-NLS-1$
		setIconImage(UiHelper.loadImage("imagem.icone.receita")); //$NON-NLS-1$
		setResizable(false);

		final Image back = UiHelper.loadImage("imagem.fundo"); //$NON-NLS-1$
		final ImageIcon icon = new ImageIcon(back);

		JPanel backgroundPanel = new JPanel(new BorderLayout());
		backgroundPanel.add(new JLabel(icon), BorderLayout.CENTER);
		backgroundPanel.setOpaque(true);

		JLayeredPane layeredPane = new JLayeredPane();
		layeredPane.setSize(new Dimension(700, 460));
		layeredPane.setLayout(new OverlayLayout(layeredPane));
		layeredPane.add(backgroundPanel, new Integer(0));
		layeredPane.add(new MainPanel(this), new Integer(1));

		setContentPane(layeredPane);
		pack();
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Called after pack() so the final size is known. Null centres the frame on the screen.
		setLocationRelativeTo(null); // centralizar

		// Non-daemon timer thread. It keeps running until the process ends, which EXIT_ON_CLOSE
		// does through System.exit. The first write has delay 0, so the file is fresh as soon as
		// the frame exists.
		Timer timerLongevo = new Timer();
		final long oneSec = 1000L;
		timerLongevo.scheduleAtFixedRate(new TarefaTimestamp(), 0L, 2 * oneSec); // repetir a cada 2 segundos, bem dentro dos 5 segundos
	}

	/**
	 * Verifica se outra instância está em execução, isto é, se o 'timestamp' gravado no arquivo 'receitanet.tmp' tem
	 * no máximo 5 segundos. Retorna false se o arquivo não puder ser lido ou não contiver um número.
	 */
	public static boolean isAnotherInstanceRunning() {
		// A missing file raises FileNotFoundException, which is an IOException, so no other
		// instance is assumed.
		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(statusFilePath));
			final long timeError = 5000L;
			boolean running = true;

			// An empty file makes readLine() return null and parseLong throw
			// NumberFormatException, so the result is false. Example: written at t and read at
			// t+4000, 4000 <= 5000 counts as running; at t+6000 it does not. A timestamp in the
			// future gives a negative difference and also counts as running.
			if (System.currentTimeMillis() - Long.parseLong(br.readLine()) <= timeError) // 5s
				running = true;
			else
				running = false;
			return running;
		} catch (IOException ioe) {
			return false;
		} catch (NumberFormatException nfe) {
			return false;
		} finally {
			// Close failures are only printed and do not change the result already returned.
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
