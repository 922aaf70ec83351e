/*
 * A reading state that steps through entries of a signed file, each read through a HeaderReader on
 * leitor.origem. Each entry's header and extra bytes, but not its body, are fed into one CRC32
 * shared by all entries. proximo stays in this state until an entry reports both its body read and
 * itself finished. It then checks the CRC against leitor.numeroControle and passes the same CRC on
 * to EntryChecksumReader.
 */
package serpro.receitanet;

import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Estado interno de leitura que consome os bytes de dados.
 */
final class SignedEntryReader implements EstadoLeitura
{
    private LeitorComHash leitor;
    private InputStream in;
    private HeaderReader currentEntry;
    private CRC32 crc = new CRC32();

    public SignedEntryReader(LeitorComHash leitor)
    {
        this.leitor = leitor;
        in = leitor.origem;
    }

    @Override
    public final int ler()
    {
        if (currentEntry == null)
        {
            // Constructing the HeaderReader consumes the next header from the stream.
            currentEntry = new HeaderReader(in);

            crc.update(currentEntry.getHeader());
            crc.update(currentEntry.getExtraBytes());
        }

        if (!currentEntry.isFinished())
        {
            return currentEntry.read();
        }
        else
        {
            // A finished entry without a body is dropped, and the recursive call reads the
            // following header.
            if (!currentEntry.isCorpoLido())
            {
                currentEntry = null;
                return this.ler();
            }
            else
            {
                // An entry finished with its body read should already have led proximo to switch
                // states.
                throw new ErroInterno("Não devia estar neste estado. O corpo da declaração já foi processado.");
            }
        }
    }

    @Override
    public final EstadoLeitura proximo()
    {
        if (currentEntry != null)
        {
            if (currentEntry.isCorpoLido() && currentEntry.isFinished())
            {
                // A mismatch means the headers read don't match the control number, and reading
                // stops with CorruptedEntryException.
                if (crc.getValue() != leitor.numeroControle)
                {
                    throw new CorruptedEntryException("msg.erro.arquivo_invalido.arquivo_corrompido");
                }

                return new EntryChecksumReader(leitor, crc);
            }
        }

        return this;
    }

    @Override
    public final int disponiveis()
    {
        if (currentEntry == null)
        {
            // Nothing is available before the first header has been read.
            return 0;
        }
        else
        {
            return currentEntry.available();
        }
    }
}
