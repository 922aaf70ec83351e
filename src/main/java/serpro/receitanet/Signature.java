/*
 * Holds one digital signature, either read from an inclusive byte range of a file or given as
 * bytes, together with the hash algorithm JSignNet detects in its content. verify hashes a prefix
 * of the file and has JSignNet's validator check the signature against that digest. Signatures can
 * be linked with setPrevious; verify then reuses a digest that an earlier signature with the same
 * algorithm already computed, so the file is hashed once per algorithm rather than once per
 * signature.
 */
package serpro.receitanet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;

import jsignnet.aplicacao.Hash;
import jsignnet.aplicacao.JSignNet;
import jsignnet.erro.ErroAoLerAssinatura;
import jsignnet.erro.JSignException;

import serpro.receitanet.util.PrefixInputStream;

/**
 * Classe que representa uma assinatura digital.
 */
public final class Signature
{
    /**
     * Raw signature bytes, which getContent returns as a copy.
     */
    private byte[] content;

    /**
     * Inclusive file positions, set only by the file constructor; they stay 0 otherwise.
     */
    private long start, end;
    private Hash algorithm;

    /**
     * Set by verify and read by later signatures through findDigest.
     */
    private byte[] digest;
    private Signature previous;
    private boolean fromFile;

    /**
     * @param file Arquivo. Não pode ser {@code null}.
     * @param start Posição inicial da assinatura no arquivo.
     * @param end Posição final da assinatura no arquivo.
     *
     * @throws ErroSistema Propaga exceção de IO do arquivo.
     */
    public Signature(RandomAccessFile file, long start, long end)
    {
        // start equal to end is allowed and reads a single byte.
        if ((start < 0) || (end < 0) || ((end - start) < 0))
        {
            throw new ErroAcionamento("erro.acionamento")
                .withDetail("Posição inválida de assinatura digital (" + start + "," + end + ").").asSevere();
        }

        try
        {
            // Inclusive range: start 100 and end 199 give 100 bytes.
            long length = end - start + 1;
            this.content = new byte[(int) length];

            file.seek(start);

            int lidos;

            // A single read call is made; fewer bytes than length throws rather than retrying.
            if ((lidos = file.read(this.content)) < length)
            {
                throw new ErroSistema("msg.erro.leitura_assinatura").asSevere()
                                                                    .withDetail("Assinatura: Foram lidos " + lidos +
                                                                                 " bytes e esperavam-se " + length +
                                                                                 " bytes.");
            }

            this.start = start;
            this.end = end;
            // Detection runs only after the read has succeeded.
            this.algorithm = JSignNet.getValidadorAssinatura().getAlgoritmoAssinatura(this.content);
            this.fromFile = true;
        }
        catch (IOException e)
        {
            throw new ErroSistema("msg.erro.leitura_assinatura", e);
        }
    }

    /**
     * Cria uma assinatura a partir de um array de bytes.
     */
    public Signature(byte[] content)
    {
        try
        {
            this.algorithm = JSignNet.getValidadorAssinatura().getAlgoritmoAssinatura(content);
        }
        catch (ErroAoLerAssinatura e)
        {
            // A byte array the validator can't parse fails at construction with ErroAssinatura.
            throw new ErroAssinatura("erro.assinatura.digital", e);
        }

        this.content = content;
        this.fromFile = false;
    }

    public final boolean isFromFile()
    {
        return fromFile;
    }

    /**
     * The first element's algorithm is the reference for all others; an empty array gives true.
     */
    public static boolean sameAlgorithm(Signature[] assinaturas)
    {
        Hash hash = null;

        for (int i = 0; i < assinaturas.length; i++)
        {
            Signature assinatura = assinaturas[i];

            if (hash == null)
            {
                hash = assinatura.algorithm;
            }

            if (!hash.equals(assinatura.algorithm))
            {
                return false;
            }
        }

        return true;
    }

    public final byte[] getContent()
    {
        return this.content.clone();
    }

    public final long getEnd()
    {
        return end;
    }

    public final long getStart()
    {
        return start;
    }

    /**
     * @param previous
     */
    public final void setPrevious(Signature previous)
    {
        this.previous = previous;
    }

    /**
     * Procura, nesta assinatura e nas anteriores, um digest já calculado com o mesmo algoritmo.
     */
    private byte[] findDigest(Signature signature)
    {
        // The node asked about is skipped so that the search starts at earlier signatures. The
        // walk follows previous until it finds the same algorithm and returns that node's digest,
        // which is null if it has not been verified yet. For a chain C to B to A with SHA-256,
        // SHA-1 and SHA-256, C.findDigest(C) returns A's digest.
        if ((this == signature) || !algorithm.equals(signature.algorithm))
        {
            if (this.previous != null)
            {
                return previous.findDigest(signature);
            }
            else
            {
                return null;
            }
        }
        else
        {
            return digest;
        }
    }

    /**
     * @param file
     * @param tamanhoAssinado Tamanho do prefixo do arquivo usado no cálculo do hash.
     * @param monitor
     */
    public final boolean verify(File file, long tamanhoAssinado, ProgressMonitor monitor) throws IOException
    {
        try
        {
            try
            {
                // A digest reused here comes from an earlier signature's verify, so calling verify
                // in chain order makes reuse possible.
                this.digest = this.findDigest(this);

                if (this.digest == null)
                {
                    // The monitor thread is started only when hashing is actually needed.
                    monitor.start();

                    if (this.algorithm == null)
                    {
                        throw new UnsupportedOperationException("Algoritmo de hashing não disponível.");
                    }
                    else
                    {
                        // Hashes only the first tamanhoAssinado bytes of the file, which leaves out the
                        // signatures appended after them.
                        this.digest = algorithm.geraDigest(new PrefixInputStream(new BufferedInputStream(new FileInputStream(
                                                                                 file)), tamanhoAssinado), monitor);
                    }

                    // A null digest from geraDigest is taken as a cancelled hash, not as an error.
                    if (this.digest == null)
                    {
                        throw new ErroCancelamento("cancelamento.verificacao.assinatura");
                    }
                }

                return JSignNet.getValidadorAssinatura().verificar(this.content, this.digest);
            }
            catch (JSignException e)
            {
                throw new VerificationException("erro.verificacao_assinatura.generico", e).asSevere();
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new UnsupportedOperationException("Algoritmo de hashing " + this.algorithm +
                                                        " não disponível.");
            }
        }
        catch (Throwable erro)
        {
            // IOException and the runtime errors above pass up unwrapped.
            throw rethrow(erro);
        }
    }

    /**
     * Relança a exceção sem envolvê-la, mesmo quando verificada.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
