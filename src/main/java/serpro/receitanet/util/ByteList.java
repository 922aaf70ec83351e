package serpro.receitanet.util;

/**
 * Lista de bytes que cresce conforme recebe novos elementos.
 */
public final class ByteList {

	private byte[] dados;
	private int tamanho = 0;

	public ByteList() {
		// Starts with 256 bytes; garantirCapacidade grows it.
		this.dados = new byte[256];
	}

	/**
	 * Acrescenta um byte ao fim da lista.
	 */
	public void add(byte valor) {
		garantirCapacidade(tamanho + 1);
		// The capacity check comes first, so the slot at tamanho always exists.
		dados[tamanho++] = valor;
	}

	/**
	 * Acrescenta todos os bytes do array ao fim da lista, na ordem.
	 */
	public void addAll(byte[] valores) {
		garantirCapacidade(tamanho + valores.length);
		System.arraycopy(valores, 0, dados, tamanho, valores.length);
		tamanho += valores.length;
	}

	/**
	 * Retorna o byte da posição indicada.
	 */
	public byte get(int indice) {
		if (indice < 0 || indice >= tamanho) {
			throw new IndexOutOfBoundsException("Índice: " + indice + ", tamanho: " + tamanho);
		}
		return dados[indice];
	}

	/**
	 * Remove e retorna o último byte da lista.
	 */
	public byte removeLast() {
		if (tamanho == 0) {
			throw new IndexOutOfBoundsException("Lista vazia");
		}
		// The slot is not cleared. The byte stays in the array but can no longer be reached
		// through get or toArray; clear works the same way.
		return dados[--tamanho];
	}

	public int size() {
		return tamanho;
	}

	/**
	 * Esvazia a lista.
	 */
	public void clear() {
		tamanho = 0;
	}

	/**
	 * Retorna uma cópia dos bytes da lista.
	 */
	public byte[] toArray() {
		byte[] copia = new byte[tamanho];
		System.arraycopy(dados, 0, copia, 0, tamanho);
		return copia;
	}

	private void garantirCapacidade(int minimo) {
		if (minimo > dados.length) {
			// Grows to the larger of the needed size and double the current size. A full 256-byte
			// list that gets one byte grows to 512; one that gets 600 bytes at once grows to 856.
			byte[] novo = new byte[Math.max(minimo, dados.length * 2)];
			System.arraycopy(dados, 0, novo, 0, tamanho);
			dados = novo;
		}
	}
}
