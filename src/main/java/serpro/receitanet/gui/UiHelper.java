package serpro.receitanet.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.BreakIterator;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import serpro.receitanet.Mensagens;

/**
 * Propriedades gráficas globais, como fontes e cores, e métodos auxiliares da interface gráfica.
 * 
 */
public class UiHelper {
	// Propriedades gráficas globais
	public static final Font defaultFont = new Font("Arial", Font.PLAIN, 11); //$NON-NLS-1$
	private static Font boldFont = defaultFont.deriveFont(Font.BOLD);

	/**
	 * The float argument sets the size. An int argument would set the style.
	 */
	public static final Font smallFont = defaultFont.deriveFont(10F);
	public static final Color primaryColor = new Color(0x49, 0x59, 0x70);
	public static final Color accentColor = new Color(47, 115, 154);
	public static final Color darkColor = new Color(22, 66, 92);
	public static final Color lightColor = new Color(126, 185, 254);
	private static Color grayColor = new Color(113, 113, 113);
	public static final Color highlightColor = new Color(0xda, 0x8f, 0x38);

	// Ícones
	private static final Icon checkboxOnIcon = loadIcon("imagem.checkbox.on"); //$NON-NLS-1$
	private static final Icon checkboxOffIcon = loadIcon("imagem.checkbox.off"); //$NON-NLS-1$
	private static final Icon checkboxDisabledIcon = loadIcon("imagem.checkbox.desativado"); //$NON-NLS-1$

	/**
	 * Abre uma URL no navegador padrão do sistema.
	 * 
	 * Este método usa a classe Desktop se disponível; caso contrário, ou em caso de erro, mostra a URL ao usuário.
	 * 
	 * @param parent Componente pai usado para centralizar eventuais mensagens de erro
	 * @param url URL do site
	 */
	public static void openUrl(Component parent, String url) {
		// Headless or unsupported platforms go straight to the dialog below.
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			try {
				// A malformed URL (URISyntaxException) or a browser failure (IOException) falls
				// through to the dialog.
				Desktop.getDesktop().browse(new URI(url));
				return;
			} catch (IOException e) {
				// erro: será mostrada uma mensagem de ajuda mais abaixo
			} catch (URISyntaxException e) {
				// erro: será mostrada uma mensagem de ajuda mais abaixo
			}
		}

		// Mostra a URL caso ocorra algum erro ao abrir com a aplicação padrão.
		Window window = null;
		// With a null parent the dialog is centred on the screen.
		if (parent != null)
			window = SwingUtilities.getWindowAncestor(parent);
		// Read-only field so the user can select and copy the URL.
		JTextField urlField = new JTextField(url);
		urlField.setEditable(false);
		urlField.setOpaque(true);
		String message = Mensagens.getString("ajuda.erro.navegador"); //$NON-NLS-1$
		Object[] messageArray = { message, urlField };
		JOptionPane.showMessageDialog(window, messageArray, "Receitanet", //$NON-NLS-1$
			JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Carrega e cria um ícone.
	 * 
	 * @param keyImage Chave do arquivo de mensagens que contém a localização da imagem.
	 * @return ImageIcon com a imagem usada pelo JComponent.
	 */
	public static Icon loadIcon(String keyImage) {
		Image image = loadImage(keyImage);
		if (image == null)
			return null;
		else
			return new ImageIcon(image);
	}

	/**
	 * Carrega uma imagem.
	 * 
	 * @param keyImage Chave do arquivo de mensagens que contém o caminho da imagem.
	 * @return Image imagem.
	 */
	public static Image loadImage(String keyImage) {
		// The path from the messages file resolves relative to this class's package unless it
		// starts with "/". Returns null when the resource is missing, so callers must accept a
		// null image.
		URL url = UiHelper.class.getResource(Mensagens.getString(keyImage));
		if (url == null)
			return null;
		else
			return Toolkit.getDefaultToolkit().createImage(url);
	}

	/**
	 * Centraliza uma janela na tela.
	 * 
	 * @param w Janela a ser centralizada.
	 */
	public static void centerWindow(Window w) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Example: a 1366-pixel-wide screen and a 700-pixel window give x = 333.
		w.setLocation((screen.width - w.getWidth()) / 2, (screen.height - w.getHeight()) / 2);
	}

	/**
	 * Associa um atalho de teclado (ESC) a uma ação.
	 * 
	 * @param d Diálogo a associar.
	 * @param closeAction Ação a ser invocada.
	 */
	public static void bindEscapeKey(JDialog d, Action closeAction) {
		// Fires on key press. WHEN_IN_FOCUSED_WINDOW makes it work whichever component of the
		// dialog has focus.
		KeyStroke k = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
		d.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(k, "ESCAPE"); //$NON-NLS-1$
		d.getRootPane().getActionMap().put("ESCAPE", closeAction); //$NON-NLS-1$
	}

	/**
	 * Cria um borda com um rótulo.
	 * 
	 * @param titleKey Chave no arquivo de mensagens para o rótulo.
	 * @return Borda com o título.
	 */
	public static Border titledBorder(String titleKey) {
		// The titled border is the outer one. This empty border adds 10 pixels of left padding
		// inside it.
		Border top = BorderFactory.createEmptyBorder(1, 10, 1, 1);
		TitledBorder bottom = BorderFactory.createTitledBorder(Mensagens.getString(titleKey));
		bottom.setTitleFont(UiHelper.defaultFont);
		bottom.setTitleColor(UiHelper.primaryColor);
		return BorderFactory.createCompoundBorder(bottom, top);
	}

	/**
	 * Quebra linhas com mais de 100 caracteres.
	 * 
	 * @param input String com o texto de entrada.
	 * @return String com o texto formatado.
	 */
	public static String wrapText(String input) {
		// StringTokenizer skips consecutive delimiters, so blank lines are dropped. Every line of
		// the result ends with '\n', and empty input returns "".
		final int MAX_CHARS_PER_LINE = 100;
		StringBuffer result = new StringBuffer();
		StringTokenizer tokenizer = new StringTokenizer(input, "\n"); //$NON-NLS-1$

		while (tokenizer.hasMoreTokens()) {
			String currentToken = tokenizer.nextToken();

			// Each pass cuts the line at the first break opportunity past 100 characters that does
			// not join digits. It appends the head plus '\n' and repeats with the tail. Lines can
			// therefore run slightly past 100 characters, up to the first usable break after that
			// point.
			findBreakPoints: for (;;) {
				if (currentToken.length() <= MAX_CHARS_PER_LINE)
					break findBreakPoints;

				BreakIterator line = BreakIterator.getLineInstance();
				line.setText(currentToken);
				line.first();

				for (int breakPos = line.next(); breakPos != BreakIterator.DONE; breakPos = line.next()) {
					// A break at the end of the text leaves nothing to split, so the rest is
					// appended whole.
					if (breakPos >= currentToken.length())
						break findBreakPoints;
					if (breakPos > MAX_CHARS_PER_LINE) {
						// Não quebra entre dígitos separados por hífen ou barra.
						boolean legalBreakPoint;
						char charAtBreak;

						// Break right after a hyphen: the text is kept together when a digit
						// precedes the hyphen and another follows it, as in "12-34".
						if ((charAtBreak = currentToken.charAt(breakPos - 1)) == '-') {
							charAtBreak = currentToken.charAt(breakPos - 2);
							if (breakPos - 2 < 0 || breakPos < 0 || breakPos - 2 >= currentToken.length()
									|| breakPos >= currentToken.length())
								legalBreakPoint = false;
							else if (Character.isDigit(charAtBreak)
									&& Character.isDigit(currentToken.charAt(breakPos)))
								legalBreakPoint = true;
							else
								legalBreakPoint = false;
						} else if (breakPos < currentToken.length() && (charAtBreak = currentToken.charAt(breakPos)) == '/') {
							// Break right before a slash: the text is kept together when digits
							// surround it, as in "12/34".
							if (breakPos - 1 < 0 || breakPos + 1 >= currentToken.length())
								legalBreakPoint = false;
							else if (Character.isDigit(currentToken.charAt(breakPos - 1))
									&& Character.isDigit(currentToken.charAt(breakPos + 1)))
								legalBreakPoint = true;
							else
								legalBreakPoint = false;
						} else
							legalBreakPoint = false;

						// A true value means the position joins digits, and the search moves on to
						// the next break opportunity.
						if (!legalBreakPoint) {
							result.append(currentToken.substring(0, breakPos));
							result.append('\n');
							currentToken = currentToken.substring(breakPos, currentToken.length());
							break;
						}
					}
				}
			}

			result.append(currentToken);
			result.append('\n');
		}

		return result.toString();
	}

	/**
	 * Static helpers only. The constructor throws even when called through reflection.
	 */
	private UiHelper() {
		throw new UnsupportedOperationException("Nao instanciar."); //$NON-NLS-1$
	}

	/**
	 * Cria um JLabel.
	 * 
	 * @param textKey Chave no arquivo de mensagens para o rótulo.
	 * @return JLabel rótulo.
	 */
	public static JLabel createLabel(String textKey) {
		JLabel l = new JLabel(Mensagens.getString(textKey));
		l.setFont(defaultFont);
		l.setOpaque(false);
		return l;
	}

	/**
	 * Cria uma área de texto.
	 * 
	 * @param keyMessage Chave do arquivo de mensagens que contém a mensagem desejada.
	 * @param item Valores usados para preencher os placeholders da mensagem.
	 * @return JTextArea área de texto.
	 */
	public static JTextArea createTextArea(String keyMessage, String[] item) {
		// Mensagens.formatar fills the placeholders. Word wrapping keeps words whole at the area
		// width.
		JTextArea l = new JTextArea(Mensagens.formatar(keyMessage, item));
		l.setFont(defaultFont);
		l.setOpaque(false);
		l.setEditable(false);
		l.setLineWrap(true);
		l.setWrapStyleWord(true);
		return l;
	}

	/**
	 * Cria um botão.
	 * 
	 * @param action Ação invocada ao clicar no botão.
	 * @param label Rótulo do botão.
	 * @param overIcon Ícone visualizado quando o mouse passa sobre o botão.
	 * @return JButton botão.
	 */
	public static JButton createButton(Action action, String label, Icon overIcon) {
		JButton b = new JButton(action);

		if (label != null)
			b.setText(Mensagens.getString(label));
		else
			b.setText(null);

		// Flat, link-like button with no margin, border, fill or focus, leaving only text and
		// icons.
		b.setMargin(new Insets(0, 0, 0, 0));

		b.setBorder(null);
		b.setContentAreaFilled(false);
		b.setBorderPainted(false);
		b.setFocusPainted(false);
		b.setFocusable(false);
		// O ícone de sobreposição também é usado no estado selecionado
		b.setRolloverIcon(overIcon);
		b.setSelectedIcon(overIcon);
		b.setHorizontalAlignment(SwingConstants.LEFT);
		return b;
	}

	/**
	 * Cria um botão com ícone.
	 * 
	 * @param action Ação invocada ao clicar no botão.
	 * @param overIcon Ícone visualizado quando o mouse passa sobre o botão.
	 * @param mnemonico Mnemônico do botão para atalho de teclado.
	 * @return JButton botão.
	 */
	public static JButton createIconButton(Action action, Icon overIcon, char mnemonico) {
		// Starts from the flat button, then turns focus back on, centres the content and adds a
		// dashed border and a focus listener.
		JButton b = createButton(action, null, overIcon);
		b.setMnemonic(mnemonico);
		b.setFocusable(true);
		b.setHorizontalAlignment(SwingConstants.CENTER);
		b.setVerticalAlignment(SwingConstants.CENTER);
		b.setBorder(new BordaTracejada(Color.BLACK, 1));
		b.addFocusListener(new ButtonFocusListener(b));
		return b;
	}

	/**
	 * Cria uma caixa de seleção.
	 * 
	 * @param labelKey Chave no arquivo de mensagem para o rótulo da caixa de seleção.
	 * @return JCheckBox caixa de seleção.
	 */
	public static JCheckBox createCheckBox(String labelKey) {
		JCheckBox cb = new JCheckBox(Mensagens.getString(labelKey));

		cb.setRolloverEnabled(false);
		cb.setContentAreaFilled(false);
		cb.setFocusPainted(false);

		cb.setIcon(checkboxOffIcon);
		cb.setSelectedIcon(checkboxOnIcon);
		cb.setPressedIcon(checkboxOffIcon);
		cb.setDisabledIcon(checkboxDisabledIcon);
		cb.setFont(defaultFont);
		cb.setBorder(new BordaTracejada(Color.BLACK));
		cb.addFocusListener(new CheckBoxFocusListener(cb));
		return cb;
	}

	/**
	 * Cria um rótulo em negrito.
	 * 
	 * @param labelKey Chave no arquivo de mensagem para o rótulo.
	 * @return JLabel rótulo.
	 */
	public static JLabel createBoldLabel(String labelKey) {
		// Built on createStyledLabel, so it keeps the gray colour and changes only the text and
		// font.
		JLabel jl = createStyledLabel();
		jl.setText(Mensagens.getString(labelKey));
		jl.setFont(boldFont);
		return jl;
	}

	/**
	 * Cria um rótulo no padrão da aplicação.
	 * 
	 * @return JLabel rótulo.
	 */
	public static JLabel createStyledLabel() {
		JLabel jl = new JLabel();
		jl.setOpaque(false);
		jl.setForeground(grayColor);
		jl.setFont(defaultFont);
		return jl;
	}
}
