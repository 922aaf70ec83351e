/*
 * Failed file write: the file name becomes the message argument and the cause is kept.
 */
package serpro.receitanet;

public final class FileWriteException extends ErroReceitanet {

	public FileWriteException(final String arquivo, final Throwable t) { 
	    super("msg.erro.gravacao_arquivo", new String[] {arquivo}, t); 
	  }

}
