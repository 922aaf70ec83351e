/*
 * A fixed set of three registration-number types, each holding a display name, a mask and a digit
 * count read from Mensagens. Types are looked up by literal name or by numeric code (1 CPF, 2
 * CNPJ, 3 NIRF), and getCodigo maps back by comparing display names. Each instance formats a
 * number through its mask, or passes it with its size to Misc.preencherComZerosAEsquerda.
 */
package serpro.receitanet;

import serpro.receitanet.util.Misc;

public final class TipoNumeroInscricao {

	private final String nome;
	private final String mascara;
	private final int tamanho;
	
	/**
	 * The mask character that marks a digit slot; every other mask character is copied literally.
	 */
	private static final char caractereDigito = Mensagens.getCaractere("mascara.identificacao.digito");
	
	public static final TipoNumeroInscricao cnpj = new TipoNumeroInscricao(Mensagens.getString("TipoNumeroInscricao.cnpj"), 
			Mensagens.getString("mascara.identificacao.cnpj"), 14);
	public static final TipoNumeroInscricao cpf = new TipoNumeroInscricao(Mensagens.getString("TipoNumeroInscricao.cpf"), 
			Mensagens.getString("mascara.identificacao.cpf"), 11);
	public static final TipoNumeroInscricao nirf = new TipoNumeroInscricao(Mensagens.getString("TipoNumeroInscricao.nirf"), 
			Mensagens.getString("mascara.identificacao.nirf"), 8);
	
	private TipoNumeroInscricao(String nome, String mascara, int tamanho) {
		super();
		this.nome = nome;
		this.mascara = mascara;
		this.tamanho = tamanho;
	}

	public final String getNome() {
		return nome;
	}

	/**
	 * The match is case-insensitive against the literal names, not the Mensagens display names. A
	 * null nome throws NullPointerException, and an unknown name throws ErroInterno.
	 */
	public static TipoNumeroInscricao porNome(String nome) {
		if (nome.equalsIgnoreCase("CPF")) {
			return TipoNumeroInscricao.cpf;
		} else if (nome.equalsIgnoreCase("CNPJ")) {
			return TipoNumeroInscricao.cnpj;
		} else if (nome.equalsIgnoreCase("NIRF")) {
			return TipoNumeroInscricao.nirf;
		}
		throw new ErroInterno("Tipo de NI não existente: " + nome);
	}
	
	/**
	 * Associação entre códigos e tipos de número de inscrição.
	 * 
	 * @param codigo
	 *            o número do código
	 * @return o tipo correspondente de Número de Inscrição
	 */
	public static TipoNumeroInscricao porCodigo(int codigo) {
		switch (codigo) {
		case 1:
			return cpf;
		case 2:
			return cnpj;
		case 3:
			return nirf;
		default:
			throw new ErroInterno("Tipo de NI não existente: " + codigo);
		}
	}

	/**
	 * Associação entre códigos e tipos de número de inscrição.
	 * 
	 * @return o código correspondente ao tipo deste Número de Inscrição
	 */
	public final int getCodigo() {
		// The checks run in order cpf, cnpj, nirf, so the first type whose display name matches
		// decides the code.
		if (this.nome.equals(cpf.nome)) {
			return 1;
		} else if (this.nome.equals(cnpj.nome)) {
			return 2;
		} else if (this.nome.equals(nirf.nome)) {
			return 3;
		}
		throw new ErroInterno("Tipo de NI não existente: " + this.nome);
	}

	public final String aplicarMascara(String numeroInscricao) {
	      StringBuffer buffer = new StringBuffer();
	      char ch;
	      // offset advances only on digit slots. With digit character d, mask dd-d and number 123
	      // give 12-3. The number needs at least one char per slot, or charAt throws.
	      for(int i = 0, offset = 0; i < mascara.length(); i++) {
	         if((ch = mascara.charAt(i)) == caractereDigito) {
	            buffer.append(numeroInscricao.charAt(offset++));
	         } else {
	            buffer.append(ch);
	         }
	      }
	      return buffer.toString();
	}
	
	public final String completarComZeros(String numeroInscricao) {
		return Misc.preencherComZerosAEsquerda(numeroInscricao, this.tamanho);
	}
	
}
