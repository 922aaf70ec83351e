package serpro.receitanet.util;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Carrega imagens guardadas como recursos no classpath.
 */
public final class Imagem {

	/**
	 * Cria um ícone a partir de um recurso, por exemplo "serpro/receitanet/recursos/ajuda.png".
	 *
	 * @param caminho caminho do recurso no classpath, sem a barra inicial.
	 * @return o ícone, ou {@code null} se o recurso não existir.
	 */
	public static ImageIcon criar(String caminho) {
		// ClassLoader.getResource takes the path without a leading slash, unlike
		// Class.getResource.
		URL url = Imagem.class.getClassLoader().getResource(caminho);
		if (url == null) {
			return null;
		}
		return new ImageIcon(url);
	}

	private Imagem() {
		throw new UnsupportedOperationException("Nao instanciar.");
	}
}
