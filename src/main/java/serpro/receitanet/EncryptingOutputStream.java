/*
 * Encrypts each array written through it as one block and sends the block downstream after a
 * two-byte length, so a reader can split the stream back into blocks. Single-byte writes are
 * refused, so each write of an array produces exactly one block.
 */
package serpro.receitanet;

import java.io.FilterOutputStream;
import java.io.OutputStream;

import serpro.receitanet.util.Conversoes;

public final class EncryptingOutputStream extends FilterOutputStream {

    private CipherStream cipher;

    public EncryptingOutputStream(final OutputStream os, final CipherStream cipher) {
        super(os);
        if (os == null || cipher == null) {
            throw new NullPointerException();
        }
        this.cipher = cipher;
    }

    @Override
    public final void write(final int b) {
        throw new UnsupportedOperationException("You can't touch this!");
    }

    @Override
    public final void write(final byte[] buff, final int off, final int len) {
        try {
            final byte[] bytesToWrite;
            // A sub-range is copied out because encrypt takes a whole array; a call covering all
            // of buff passes it unchanged.
            if (!(len == buff.length && off == 0)) {
                bytesToWrite = new byte[len];
                System.arraycopy(buff, off, bytesToWrite, 0, len);
            }
            else {
                bytesToWrite = buff;
            }
            final byte[] encrypted = this.cipher.encrypt(bytesToWrite);
            // o tamanho do bloco vai nos dois últimos bytes do long
            final byte[] tamBuffer = Conversoes.bytesFromLong(encrypted.length);
            // The length field is these two bytes, so an encrypted block must stay within 65535
            // bytes.
            this.out.write(tamBuffer[6]);
            this.out.write(tamBuffer[7]);
            this.out.write(encrypted);
        } catch (final Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
