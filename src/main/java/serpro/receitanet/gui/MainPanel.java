/*
 * Builds the main screen as a transparent, null-layout panel of absolutely positioned controls. It
 * keeps the chosen Receipt and the controls that follow it: setReceipt stores the receipt and
 * enables sending, setPathText shows the path, setSignatureEnabled toggles the signature checkbox,
 * and reset or resetWithMessage return everything to the empty state. The checkbox exists only
 * when "versao.bb.linux" is false, so every method that touches it checks for null. The actions
 * created here receive this panel, and a ButtonFocusPolicy confines Tab to the load, signature,
 * send and exit controls.
 */
package serpro.receitanet.gui;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import serpro.receitanet.Mensagens;
import serpro.receitanet.Receipt;

/**
 * Tela principal do gerenciador. Contém os elementos principais (ícones, links, dados, botões) com todos os seus
 * listeners.
 * 
 */
@SuppressWarnings("serial")
public final class MainPanel extends JPanel {
	/**
	 * Package-private, so other classes in this package can read the frame and the About dialog
	 * directly.
	 */
	JFrame frame;
	private PainelIdentificacao filePanel;
	AboutDialog aboutDialog;
	private JCheckBox signatureBox;
	private JButton sendButton;
	private JButton exitButton;
	private JTextField pathField;
	/**
	 * Null until setReceipt is called; reset clears it again.
	 */
	private Receipt receipt;
	private JButton loadButton;

	public MainPanel(final JFrame frame) {
		// Null layout: every child needs setBounds to be visible.
		super(null);
		this.frame = frame;
		JLabel l;

		setOpaque(false);

		(l = UiHelper.createLabel("texto.receitanet")).setFont(UiHelper.defaultFont); //$NON-NLS-1$
		l.setBounds(145, 25, 545, 36);
		add(l);

		(l = UiHelper.createLabel("texto.instrucoes")).setBounds(175, 82, 490, 30); //$NON-NLS-1$
		l.setFont(UiHelper.defaultFont);
		add(l);

		pathField = new JTextField();
		pathField.setUI(new BordaTextFieldUI(UiHelper.highlightColor));
		pathField.setOpaque(false);
		pathField.setPreferredSize(new Dimension(270, 25));
		pathField.setFont(UiHelper.defaultFont);
		pathField.setForeground(new Color(125, 125, 125));
		pathField.setEditable(false);
		// The path field is display-only: it cannot be edited or focused, and text arrives only
		// through setPathText.
		pathField.setFocusable(false);

		loadButton = UiHelper.createIconButton( //
			new LoadAction(this), UiHelper.loadIcon("imagem.botao.carregar.sobre"), //$NON-NLS-1$
			Mensagens.getCaractere("botao.carregar.mnemonico")); //$NON-NLS-1$
		loadButton.setPreferredSize(new Dimension(92, 27));

		Box box = Box.createHorizontalBox();
		box.add(pathField);
		box.add(Box.createHorizontalStrut(10));
		box.add(loadButton);
		// Inside the Box, preferred sizes decide the layout: 270 for the field, a 10-pixel strut
		// and 92 for the button, 372 in all, within the 480-pixel box.
		box.setBounds(175, 126, 480, 27);

		add(box);

		filePanel = new PainelIdentificacao();
		add(filePanel);

		// When the flag is true, signatureBox stays null and no checkbox is shown.
		if (!Mensagens.getBoolean("versao.bb.linux")) //$NON-NLS-1$
		{
			signatureBox = UiHelper.createCheckBox("texto.checkbox.assinatura"); //$NON-NLS-1$
			signatureBox.setMnemonic(Mensagens.getCaractere("assinar.declaracao.mnemonico")); //$NON-NLS-1$
			// Starts disabled; setSignatureEnabled(true) turns it on.
			signatureBox.setEnabled(false);
			signatureBox.setBounds(177, 302, 180, 32);

			add(signatureBox);
		}

		sendButton =
			UiHelper.createIconButton(new AcaoEnviar(this), //
				UiHelper.loadIcon("imagem.botao.enviar.sobre"), //
				Mensagens.getCaractere("botao.enviar.mnemonico")); //$NON-NLS-1$

		sendButton.setDisabledIcon(UiHelper.loadIcon("imagem.botao.enviar.desativado")); //$NON-NLS-1$
		sendButton.setBounds(552, 297, 103, 32);
		// Stays disabled until setReceipt is called.
		sendButton.setEnabled(false);
		add(sendButton);

		// Built once here and reused each time it is shown.
		aboutDialog = new AboutDialog(frame);

		final JButton helpButton =
			UiHelper.createButton( //
				new HelpAction("apresentacao.url.ajuda", UiHelper.loadIcon("imagem.icone.ajuda"), false), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"texto.link.ajuda", UiHelper.loadIcon("imagem.icone.ajuda.sobre")); //$NON-NLS-1$ //$NON-NLS-2$

		final JButton declButton =
			UiHelper.createButton( //
				new HelpAction("apresentacao.url.declaracoes", UiHelper.loadIcon("imagem.icone.upload"), false), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"texto.link.declaracoes", UiHelper.loadIcon("imagem.icone.upload.sobre")); //$NON-NLS-1$ //$NON-NLS-2$

		final JButton infoButton =
			UiHelper.createButton( //
				new HelpAction("apresentacao.url.informacoes", UiHelper.loadIcon("imagem.icone.link"), false), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"texto.link.informacoes", UiHelper.loadIcon("imagem.icone.link.sobre")); //$NON-NLS-1$ //$NON-NLS-2$

		final JButton ecacButton =
			UiHelper.createButton( //
				new HelpAction("apresentacao.url.atendimento", UiHelper.loadIcon("imagem.icone.ecac"), false), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"texto.link.ecac", UiHelper.loadIcon("imagem.icone.ecac.sobre")); //$NON-NLS-1$ //$NON-NLS-2$

		final JButton aboutButton =
			UiHelper.createButton( //
				new AcaoMostrarJanela(this, "Sobre", UiHelper.loadIcon("imagem.icone.sobre")), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"texto.link.sobre", UiHelper.loadIcon("imagem.icone.sobre.over")); //$NON-NLS-1$ //$NON-NLS-2$

		styleLinkButton(helpButton);
		styleLinkButton(declButton);
		styleLinkButton(infoButton);
		styleLinkButton(ecacButton);
		styleLinkButton(aboutButton);

		helpButton.setBounds(20, 159, 100, 26);
		declButton.setBounds(20, 201, 100, 40);
		infoButton.setBounds(20, 259, 100, 40);
		ecacButton.setBounds(20, 323, 100, 26);
		aboutButton.setBounds(20, 367, 100, 26);

		add(helpButton);
		add(declButton);
		add(infoButton);
		add(ecacButton);
		add(aboutButton);

		JLabel versionLabel = UiHelper.createLabel("gui.texto.versao.receitanet"); //$NON-NLS-1$
		// For a label text X and a build text B outside production, the result is "XJ  (B)"; in
		// production it is just "XJ".
		String version = versionLabel.getText().concat("J"); //$NON-NLS-1$
		if (!Mensagens.getBoolean("build.producao")) //$NON-NLS-1$
			version = version.concat("  (" + Mensagens.getString("gui.texto.build") + ")"); //$NON-NLS-1$ //$NON-NLS-3$ //$NON-NLS-2$

		versionLabel.setText(version);
		versionLabel.setForeground(UiHelper.darkColor);

		versionLabel.setFont(UiHelper.smallFont);
		versionLabel.setBounds(67, 415, 180, 11);
		add(versionLabel);

		exitButton =
			UiHelper.createIconButton( //
				new ExitAction(this, UiHelper.loadIcon("imagem.botao.sair")), //$NON-NLS-1$
				UiHelper.loadIcon("imagem.botao.sair.sobre"), Mensagens.getCaractere("botao.sair.mnemonico")); //$NON-NLS-1$ //$NON-NLS-2$
		exitButton.setBounds(563, 348, 92, 27);
		exitButton.setEnabled(true);
		add(exitButton);

		// Tab order is load, signature, send, exit; a null signatureBox is skipped by
		// addComponent.
		ButtonFocusPolicy policy = new ButtonFocusPolicy();
		policy.addComponent(loadButton);
		policy.addComponent(signatureBox);
		policy.addComponent(sendButton);
		policy.addComponent(exitButton);
		this.setFocusTraversalPolicy(policy);
		// Being a policy provider lets this panel apply its own order without becoming a focus
		// cycle root.
		this.setFocusTraversalPolicyProvider(true);
	}

	private void styleLinkButton(JButton b) {
		b.setForeground(UiHelper.primaryColor);
		b.addMouseListener(new ButtonHoverListener(b));
		b.setFont(UiHelper.smallFont);
	}

	public final void reset() {
		// Focus moves to the load button before send and the checkbox are disabled below.
		loadButton.requestFocusInWindow();
		filePanel.atualizarRotulos();
		sendButton.setEnabled(false);
		if (signatureBox != null) {
			signatureBox.setEnabled(false);
			signatureBox.setSelected(false);
		}
		pathField.setText(""); //$NON-NLS-1$
		// Clearing the receipt matches the send button being disabled again.
		receipt = null;
	}

	public final JFrame getFrame() {
		return frame;
	}

	public final PainelIdentificacao getFilePanel() {
		return filePanel;
	}

	public final void resetWithMessage(String message) {
		// The error notification is shown before the screen is reset.
		serpro.receitanet.gui.Mensagens.exibirErroNotificacao(message);
		reset();
	}

	public final void setSignatureEnabled(boolean enabled) {
		if (signatureBox != null) {
			if (!enabled) {
				signatureBox.setSelected(false);
				// A disabled checkbox should not keep focus, so focus moves to the load button,
				// which is always enabled.
				if (signatureBox.isFocusOwner()) {
					loadButton.requestFocusInWindow();
				}
			}
			signatureBox.setEnabled(enabled);
		}
	}

	public final void setPathText(String pathText) {
		this.pathField.setText(pathText);
		// Putting the caret at 0 keeps the start of a long path in view.
		this.pathField.setCaretPosition(0);
	}

	public final boolean isSignatureSelected() {
		// Reports false when the checkbox was never created.
		if (signatureBox == null)
			return false;

		return signatureBox.isSelected();
	}

	public final void setReceipt(Receipt receipt) {
		this.receipt = receipt;
		// Send is enabled whatever value is passed, including null; only reset disables it again.
		sendButton.setEnabled(true);
	}

	public final Receipt getReceipt() {
		return receipt;
	}
}
