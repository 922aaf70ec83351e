/*
 * Estimates the JVM level once, at class load, by probing standard library classes, and reports it
 * with the java.version and runtime name properties.
 */
package serpro.receitanet;

/**
 * Verifica o nível da JVM pela presença de classes da biblioteca padrão.
 */
public final class JavaVersion {


	private static int nivel;

	static {
		// nivel is raised just before each probe, so the first missing class leaves the level of
		// the last step reached; for example, without StrictMath it stays 12, and with all classes
		// it ends at 16.
		try {
			nivel = 10;
			Class.forName("java.lang.Void");
			nivel = 11;
			Class.forName("java.lang.ThreadLocal");
			nivel = 12;
			Class.forName("java.lang.StrictMath");
			nivel = 13;
			Class.forName("java.lang.CharSequence");
			nivel = 14;
			Class.forName("java.lang.Appendable");
			nivel = 15;
			Class.forName("java.lang.management.LockInfo");
			nivel = 16;
		} catch (ClassNotFoundException e) {
			// Não faz nada; erros ignorados
		}
	}

	public static int getJavaVersionLevel() {
		return nivel;
	}
	
	public static String getJavaInfo() {
		String info = System.getProperty("java.version")
				+ ";" + System.getProperty("java.runtime.name");
		return info;
	}

	private JavaVersion() {
		throw new UnsupportedOperationException("Nao instanciar.");
	}

}
