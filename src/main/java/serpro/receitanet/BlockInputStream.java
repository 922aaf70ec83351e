/*
 * Turns a stream of encrypted blocks into plain bytes. Each block is a two-byte length followed by
 * that many bytes. read() reads a whole block, decrypts it with the CipherStream into pending, and
 * hands out its bytes one at a time until they run out. The array read is built on read(), one
 * byte per call.
 */
package serpro.receitanet;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.InputStream;

import serpro.receitanet.util.ByteList;
import serpro.receitanet.util.Conversoes;

/**
 * Classe utilitária para a leitura de arquivos criptografados em blocos,
 * desofuscando-os sob um filtro.
 */
final class BlockInputStream extends FilterInputStream
{
    /**
     * pending holds the decrypted bytes of the current block, and position is the index of the
     * next one to return.
     */
    private ByteList pending = new ByteList();
    private int position = 0;
    private CipherStream decoder;

    public BlockInputStream(InputStream stream, CipherStream decoder)
    {
        super(stream);

        if ((stream == null) || (decoder == null))
        {
            throw new NullPointerException();
        }

        this.decoder = decoder;
    }

    /**
     * @see java.io.InputStream#read()
     */
    @Override
    public final int read()
    {
        try
        {
            try
            {
                // Both values start at 0, so the first call reads a block, as does every call
                // after the last byte of a block.
                if (position == pending.size())
                {
                    int primeiro;
                    if ((primeiro = in.read()) == -1)
                    {
                        throw new EOFException();
                    }

                    int segundo;
                    if ((segundo = in.read()) == -1)
                    {
                        throw new EOFException();
                    }

                    int tamanho;
                    byte[] bloco = new byte[tamanho = (int) Conversoes.longFromBytes(new byte[] { (byte) primeiro,
                                                                                                  (byte) segundo }, 0, 2)];
                    int pos = 0;
                    int r;

                    // in.read may return fewer bytes than asked, so it loops until the block is
                    // full; an end of stream part-way through becomes EOFException.
                    while (pos < tamanho)
                    {
                        if ((r = in.read(bloco, pos, tamanho - pos)) == -1)
                        {
                            throw new EOFException();
                        }

                        pos += r;
                    }

                    // Clearing and resetting before addAll makes indexes into the new block start
                    // at 0.
                    pending.clear();
                    position = 0;
                    pending.addAll(decoder.decrypt(bloco));
                }

                return pending.get(position++) & 255;
            }
            catch (EOFException e)
            {
                // Any EOFException, from the header, the block or the underlying stream, is
                // reported as end of stream.
                return -1;
            }
        }
        catch (Throwable erro)
        {
            // Other errors, checked IOException included, pass up unwrapped through rethrow.
            throw rethrow(erro);
        }
    }

    /**
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public final int read(final byte[] buffer, final int off, final int len)
    {
        for (int indice = off; indice < (off + len); indice++)
        {
            int lido;
            // -1 only when nothing was read; otherwise the count so far. With off 0 and len 10 and
            // 4 bytes left, it returns 4.
            if (((lido = read()) == -1) && (indice == off))
            {
                return -1;
            }
            else if (lido == -1)
            {
                return indice - off;
            }
            else
            {
                buffer[indice] = (byte) lido;
            }
        }

        return len;
    }

    /**
     * Relança a exceção sem envolvê-la, mesmo quando verificada.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The unchecked cast lets a checked exception leave without being declared or wrapped;
        // callers write throw rethrow(e) so the compiler sees the branch end.
        throw (T) thrown;
    }
}
