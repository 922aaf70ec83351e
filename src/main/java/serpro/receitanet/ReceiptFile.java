/*
 * Pairs a receipt's bytes with its info and type; the constructor keeps a private copy of the
 * bytes and registers itself with the info. save writes the copy to a file named by the info, in
 * the directory of the info's file, turning any IOException into a ReceitanetException; isValid
 * follows the type's enabled flag.
 */
package serpro.receitanet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ReceiptFile {
	
	private Receipt receiptInfo;
	private byte[] content;
	private ReceiptType receiptType;

	public ReceiptFile(final byte[] receiptContent,
			final Receipt receiptInfo, final ReceiptType receiptType) throws IOException {
		this.content = receiptContent.clone();
		this.receiptInfo = receiptInfo;
		this.receiptType = receiptType;
		this.receiptInfo.setReceiptFile(this);
	}

	public final void save() {
		OutputStream reciboOut = null;
		try {
			final File destino = new File(this.receiptInfo.getArquivo()
					.getParentFile(), this.receiptInfo.getReceiptFileName());
			reciboOut = new FileOutputStream(destino);
			reciboOut.write(this.content);
			reciboOut.flush();
		} catch (final IOException e) {
			throw new ReceitanetException(
					"msg.erro.gravacao_recibo", e);
		} finally {
			try {
				if (reciboOut != null) {
					reciboOut.close();
				}
			} catch (final IOException ignoreClose) {
			}
		}
	}

	public final boolean isValid() {
		return this.receiptType.isEnabled();
	}

}
