package serpro.receitanet.gui;

import java.awt.BorderLayout;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.OverlayLayout;

import serpro.receitanet.ConfigPaths;
import serpro.receitanet.JavaVersion;
import serpro.receitanet.Mensagens;

/**
 * Diálogo "Sobre" do gerenciador. Exibe versão, Java, comentário e copyright.
 * 
 */
@SuppressWarnings("serial")
public final class AboutDialog extends JDialog {
	public AboutDialog(JFrame frame) {
		// Passing true makes the dialog modal, owned by the given frame.
		super(frame, true);
		setResizable(false);
		JLabel l;

		final Image background = UiHelper.loadImage("imagem.fundo.sobre"); //$NON-NLS-1$
		JPanel backgroundPanel = new JPanel(new BorderLayout());
		backgroundPanel.add(new JLabel(new ImageIcon(background)), BorderLayout.CENTER);
		backgroundPanel.setOpaque(true);

		// With a null layout each child shows only where its own setBounds puts it; the close
		// button gets its bounds inside createCloseButton.
		JPanel panel = new JPanel(null);
		panel.setOpaque(false);

		String info = " - Java " + JavaVersion.getJavaInfo();//$NON-NLS-1$

		(l = UiHelper.createLabel("gui.texto.versao.receitanet")).setText(l.getText().concat("J").concat(info)); //$NON-NLS-1$ //$NON-NLS-2$
		l.setForeground(UiHelper.accentColor);
		l.setBounds(175, 30, 275, 15);

		panel.add(l);

		JTextArea jta =
			UiHelper.createTextArea("sobre.texto.comentario", //$NON-NLS-1$
				new String[] { ConfigPaths.getConfigDir().getAbsolutePath() });
		jta.append("\n\n" + Mensagens.getString("sobre.texto.copyright")); //$NON-NLS-1$ //$NON-NLS-2$
		jta.setForeground(UiHelper.primaryColor);
		jta.setBounds(175, 60, 270, 150);

		panel.add(jta);

		panel.add(createCloseButton());

		// Layer 0 holds the background and layer 1 the widgets; OverlayLayout stretches both over
		// the same area, so the panel's pixel coordinates line up with the image.
		JLayeredPane layeredPane = new JLayeredPane();
		layeredPane.setLayout(new OverlayLayout(layeredPane));
		layeredPane.add(backgroundPanel, new Integer(0));
		layeredPane.add(panel, new Integer(1));

		setTitle(Mensagens.getString("sobre.texto.titulo")); //$NON-NLS-1$
		// Escape uses the action of a second close button built the same way; only that action is
		// bound, and the button itself is not added.
		UiHelper.bindEscapeKey(this, createCloseButton().getAction());

		setContentPane(layeredPane);
		pack();
	}

	@Override
	public final void setVisible(boolean show) {
		// Recentring happens on every call, so the dialog follows the frame if it has moved since
		// the last time it was shown.
		setLocationRelativeTo(getOwner());
		super.setVisible(show);
	}

	private JButton createCloseButton() {
		Icon icon = UiHelper.loadIcon("imagem.botao.fechar"); //$NON-NLS-1$
		JButton b = UiHelper.createIconButton( //
			new AcaoOcultarPainel(this, "Fechar", icon), //$NON-NLS-1$
			UiHelper.loadIcon("imagem.botao.fechar.sobre"), //$NON-NLS-1$
			Mensagens.getCaractere("botao.fechar.mnemonico")); //$NON-NLS-1$
		// Coordinates are relative to the null-layout panel.
		b.setBounds(340, 200, 92, 27);
		return b;
	}
}
