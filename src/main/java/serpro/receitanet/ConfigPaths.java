package serpro.receitanet;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;

/**
 * Resolve arquivos pelo caminho gravado nas preferências do Java ou pelo
 * diretório atual, e fornece o diretório de configurações do usuário.
 * O acesso às preferências é feito por reflexão.
 */

public final class ConfigPaths {
	
	/**
	 * Retorna o diretório com configurações do usuário, criando-o se não existir.
	 * @return um objeto File designando o caminho.
	 */
	public static File getConfigDir() {
		String path = Mensagens.getString("receitanet.config.dir");
		File configDir = new File( System.getProperty("user.home"), path );
		if (!configDir.exists()) {
			configDir.mkdirs();
		}
		return configDir;
	}

	public static String resolveConfigUrl(String chaveArquivo) 
				throws FileNotFoundException, MalformedURLException {
		
		String caminhoRelativo = Mensagens.getString(chaveArquivo);
		// procurar primeiro no diretório de preferências
		File file = new File(getPrefsRoot(), caminhoRelativo);
		// The preferences directory is checked first, then the working directory; the exception
		// names the last path tried.
		if (file.exists()) 
			return file.toURI().toURL().toExternalForm();
		// procurar no diretório atual
		file = new File(System.getProperty("user.dir"), caminhoRelativo);
		if (file.exists()) 
			return file.toURI().toURL().toExternalForm();
		
		throw new FileNotFoundException(file.getAbsolutePath());
	}

	private static String getPrefsRoot() {
		try {
			String root = readPreference("systemRoot");
			// An empty path, stored or absent, falls back to the user root.
			if (!"".equals(root)) {
				return root;
			} else {
				return readPreference("userRoot");
			}
		} catch (Exception ex) {
			// Any reflection failure on the system root falls back to the user root, and then to
			// the empty string.
			try {
				return readPreference("userRoot");
			} catch (Exception ex1) {
				return "";
			}
		}
	}

	private static String readPreference(String nomeMetodoRaiz) throws ClassNotFoundException,
			IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		
		// Preferences is reached by reflection; nomeMetodoRaiz must name a static no-argument method
		// of it, such as systemRoot or userRoot.
		Class<?> clazz = Class.forName("java.util.prefs.Preferences");
		
		Method rootPrefsMethod = clazz.getMethod(nomeMetodoRaiz);
		Object rootPrefs = rootPrefsMethod.invoke(null);
		
		Method nodeMethod = clazz.getMethod("node", new Class[]{String.class});
		Object configParamsPrefs = nodeMethod.invoke(rootPrefs, 
			new Object[] { "br/gov/serpro/receitanet" });

		Method getMethod = clazz.getMethod("get", new Class[]{String.class, String.class});
		// The "Path" key defaults to the empty string when it is absent.
		String path = (String) getMethod.invoke(configParamsPrefs, 
			new Object[] { "Path", "" });
		return path;
	}


	private ConfigPaths() {
		throw new UnsupportedOperationException("Nao instanciar.");
	}
}
