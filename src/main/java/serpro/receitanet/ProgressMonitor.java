package serpro.receitanet;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;

import jsignnet.aplicacao.ControleProgresso;

import serpro.receitanet.util.IndicadorProgresso;

/**
 * Monitor de progresso que acompanha uma janela em uma thread própria.
 */
public class ProgressMonitor extends Thread
    implements ControleProgresso, IndicadorProgresso
{
	private BoundedRangeModel progressModel = new DefaultBoundedRangeModel();
	/** Verdadeiro desde a criação, para que um close() anterior ao run() encerre o laço. */
	private volatile boolean running = true;
	private volatile boolean cancelled;
	private ProgressView view;
	private long maximum;

	private static boolean showProgress = true;

	/**
	 * When the setting is off, the create methods return the ProgressoVazio instance and no window
	 * is built.
	 */
	static
	{
		showProgress = Mensagens.getBoolean("gui.progresso.exibir");
	}

	/**
	 * Cria uma barra de progresso para a janela especificada.
	 *
	 * @param parent
	 *
	 * @return Uma nova barra de progresso.
	 */
	public static ProgressMonitor create(final Window parent)
	{
		return ProgressMonitor.createMonitor(parent, null, 0);
	}

	/**
	 *
	 * @param parent Uma janela ou {@code null}.
	 * @param view Não pode ser {@code null}.
	 *
	 * @return Um monitor.
	 */
	public static ProgressMonitor createWithView(final Window parent, final ProgressView view)
	{
		if (view == null)
		{
			throw new NullPointerException();
		}

		ProgressMonitor monitor = ProgressMonitor.createMonitor(parent, null, 0);

		// A janela que o construtor montou dá lugar à view dada; descartada, não prende o AWT.
		if (monitor.view instanceof ProgressoTransmissao && monitor.view != view)
		{
			((ProgressoTransmissao) monitor.view).dispose();
		}

		monitor.setView(view);

		return monitor;
	}

	/**
	 *
	 * @param parent Uma janela ou {@code null}.
	 * @param title Um título para a barra.
	 *
	 * @return Um monitor.
	 */
	public static ProgressMonitor createWithTitle(final Window parent, final String title)
	{
		return ProgressMonitor.createMonitor(parent, title, 0);
	}

	/**
	 * @param parent Uma janela ou {@code null}.
	 * @param title Um título para a barra.
	 * @param maximo O número máximo de quadros que a barra pode pular.
	 * 				 Para janelas indeterminadas, informar {@code 0}.
	 *
	 * @return A vazia se não estiver configurada a exibição.
	 */
	public static ProgressMonitor createMonitor(final Window parent, final String title, final long maximo)
	{
		// Every factory method goes through here, so all of them respect the showProgress setting.
		if (!showProgress)
		{
			return ProgressoVazio.getInstancia();
		}

		return new ProgressMonitor(parent, title, maximo);
	}

	public void setModoIndeterminado(final String mensagem)
	{
		this.view.setStatus(mensagem);
	}

	/**
	 * Marca a janela para fechar o mais rápido possível.
	 */
	public void dispose()
	{
		// Depends on the view being set; a monitor from the protected constructor has none, and
		// this throws NullPointerException.
		this.view.reset();
	}

	public void close()
	{
		// Closing hides the view that run() showed.
		this.view.hideProgress();
		this.running = false;
	}

	public boolean foiCancelado()
	{
		return cancelled;
	}

	@Override
	public void run()
	{
		try
		{
			this.view.showProgress();

			// Stops on close() from another thread or when the view reports a cancel; running and
			// cancelled are volatile, so the other thread's change is seen.
			while (this.running)
			{
				if (this.cancelled)
				{
					break;
				}

				this.cancelled = this.view.isCancelled();

				if (this.cancelled)
				{
					close();
					break;
				}

				try
				{
					sleep(100);
				}
				catch (InterruptedException e)
				{
					// Restores the interrupt flag; the loop still runs until it is closed or
					// cancelled.
					interrupt();
				}
			}
		}
		finally
		{
			// Always closes the view, even after an exception.
			close();
		}
	}

	/**
	 * @param maximo Máximo em quadros ou 0.
	 * @see jsignnet.aplicacao.ControleProgresso#setMaximo(long)
	 */
	public void setMaximo(long maximo)
	{
		this.maximum = maximo;
	}

	/**
	 * @param minimo sempre 0
	 * @see jsignnet.aplicacao.ControleProgresso#setMinimo(long)
	 */
	public void setMinimo(long minimo)
	{
		assert minimo == 0;
	}

	/**
	 * @param valor o valor atual, menor ou igual ao valor máximo especificado.
	 * @see jsignnet.aplicacao.ControleProgresso#setProgresso(long)
	 */
	public void setProgresso(long valor)
	{
		// A zero maximum means the bar is indeterminate, and this check also prevents division by
		// zero.
		if (maximum == 0)
		{
			return;
		}

		// Turns the value into a percentage, for example 250 out of 1000 gives 25. The multiply by
		// 100 overflows only near Long.MAX_VALUE / 100.
		progressModel.setValue((int) ((valor * 100) / maximum));
	}

	/**
	 * Troca o texto da janela.
	 *
	 * @param mensagem Uma descrição de status ou {@code null}.
	 */
	public void setMessage(String mensagem)
	{
		this.view.setMessage(mensagem);
	}

	/**
	 * @param titulo Uma descrição ou {@code null}.
	 */
	public void setTitle(String titulo)
	{
		this.view.setTitle(titulo == null ? "Receitanet" : "Receitanet - " + titulo);
	}

	/**
	 * @param valor
	 * @see jsignnet.aplicacao.ControleProgresso#valorMudou(long)
	 */
	public void valorMudou(long valor)
	{
		this.setProgresso(valor);
	}

	/**
	 * @see jsignnet.aplicacao.ControleProgresso#tarefaTerminou()
	 */
	public void tarefaTerminou()
	{
	}

	/**
	 * @param b
	 * @see jsignnet.aplicacao.ControleProgresso#setCancelavel(boolean)
	 */
	public void setCancelavel(boolean b)
	{
		// Turning off cancellation resets the view.
		if (!b)
		{
			dispose();
		}
	}

	protected ProgressMonitor()
	{
	}

	private ProgressMonitor(final Window parent, final String title, final long maximo)
	{
		super("MonitorProgresso");

		this.maximum = maximo;

		// A null parent is treated as a Frame, so the cast works on null.
		if ((parent == null) || (parent instanceof Frame))
		{
			this.setView(new ProgressoTransmissao((Frame) parent, title));
		}
		else if (parent instanceof Dialog)
		{
			this.setView(new ProgressoTransmissao((Dialog) parent, title));
		}
		else
		{
			// Other Window subclasses are rejected.
			throw new ErroInterno("Janela pai deve ser null, Frame ou Dialog");
		}
	}

	private void setView(ProgressView view)
	{
		this.view = view;
		this.view.setProgressModel(progressModel);
	}
}
