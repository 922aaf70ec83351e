/*
 * Gives a cyclic Tab order over the components registered with addComponent, skipping any that are
 * disabled. The forward and backward searches step through the list with wraparound, recursing
 * past disabled entries, and return null once they come back to the component they started from.
 * First, last and default return an end of the list or its nearest enabled neighbour. At least one
 * component must be registered before any query: with an empty list the modulo and the get(0) and
 * lastElement calls throw.
 */
package serpro.receitanet.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.Vector;

/**
 * Define a ordem de tabulação entre os botões da tela principal, levando em conta quais estão habilitados ou não.
 * 
 */
public final class ButtonFocusPolicy extends FocusTraversalPolicy {
	/**
	 * Registration order is the Tab order; duplicates are kept, and indexOf finds the first one.
	 */
	private Vector components = new Vector();

	@Override
	public final Component getComponentAfter(Container cont, Component c) {
		// The start doubles as the stop, so one full lap without an enabled component yields null.
		return findEnabledAfter(cont, c, c);
	}

	private Component findEnabledAfter(Container cont, Component currentComponent, Component stopComponent) {
		// Foco cíclico: ao chegar ao final volta para o primeiro, parando se alcançar 'stopComponent'
		int currentIndex = components.indexOf(currentComponent);
		// With [a, b, c] and current c (index 2), (2 + 1) % 3 = 0 wraps to a; a component not in
		// the list gives indexOf -1, so the search starts at index 0.
		int nextIndex = (currentIndex + 1) % components.size();
		Component next = (Component) components.get(nextIndex);

		if (next.equals(stopComponent))
			return null;
		else if (next.isEnabled())
			return next;
		else
			return findEnabledAfter(cont, next, stopComponent);
	}

	@Override
	public final Component getComponentBefore(Container cont, Component c) {
		return findEnabledBefore(cont, c, c);
	}

	private Component findEnabledBefore(Container cont, Component currentComponent, Component stopComponent) {
		// Foco cíclico para trás, parando se alcançar 'stopComponent'
		int index = components.indexOf(currentComponent) - 1;
		// Stepping back from index 0, or from a component not in the list (-1 - 1 = -2), wraps to
		// the last element.
		if (index < 0)
			index = components.size() - 1;
		Component previous = (Component) components.get(index);

		if (previous.equals(stopComponent))
			return null;
		else if (previous.isEnabled())
			return previous;
		else
			return findEnabledBefore(cont, previous, stopComponent);
	}

	@Override
	public final Component getDefaultComponent(Container cont) {
		return getFirstComponent(cont);
	}

	@Override
	public final Component getLastComponent(Container cont) {
		Component last = (Component) components.lastElement();
		if (last.isEnabled())
			return last;
		else
			return getComponentBefore(cont, last);
	}

	@Override
	public final Component getFirstComponent(Container cont) {
		Component first = (Component) components.get(0);
		if (first.isEnabled())
			return first;
		else
			return getComponentAfter(cont, first);
	}

	public final void addComponent(Component c) {
		// Null is ignored, so callers can pass a component that was never created.
		if (c != null)
			components.add(c);
	}
}
