/*
 * A ProgressMonitor that does nothing: every override has an empty body, and foiCancelado always
 * returns false. Code that drives it runs unchanged, shows nothing and never sees a cancellation.
 */
package serpro.receitanet;

/**
 * Progresso vai para o nada. :P
 *
 */
public final class ProgressoVazio extends ProgressMonitor {

	/**
	 * The single shared instance; the private constructor makes getInstancia the only way to
	 * obtain it.
	 */
	private static ProgressMonitor instancia = new ProgressoVazio();
	
	@Override
	public final synchronized void start() {
	}

	public static ProgressMonitor getInstancia() {
		return instancia;
	}

	private ProgressoVazio() {
		super();
	}
	
	@Override
	public final void close() {
	}

	@Override
	public final boolean foiCancelado() {
		return false;
	}

	@Override
	public final void run() {
	}

	@Override
	public final void setMaximo(long valorMaximo) {
	}

	@Override
	public final void setMinimo(long valorMinimo) {
	}

	@Override
	public final void setModoIndeterminado(String valor) {
	}

	@Override
	public final void dispose() {
	}

	@Override
	public final void setProgresso(long valor) {
	}

	@Override
	public final void setMessage(String string) {
	}

	@Override
	public final void setTitle(String string) {
	}

	@Override
	public final void valorMudou(long valor) {
	}
}
