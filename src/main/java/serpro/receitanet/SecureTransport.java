package serpro.receitanet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Transporte sobre um socket comum, com os quadros cifrados pela chave AES da sessão. A chave e o
 * IV vão ao servidor no primeiro bloco, cifrados com a chave pública RSA do certificado local;
 * depois disso cada quadro é um bloco cifrado (EncryptingOutputStream / BlockInputStream).
 */
final class SecureTransport extends ReceitaBase {

    private static final int TYPE_CONTROL = 0;

    private static final int TYPE_DATA = 1;

    private final Socket socket;

    /** fluxo bruto do socket, usado para ver se o servidor já enviou algo. */
    private final PushbackInputStream raw;

    private final InputStream input;

    private final OutputStream output;

    private final AbstractStreamChannel control;

    private final AbstractStreamChannel data;

    // byte (já decifrado) lido antecipadamente da conexão; -1 quando não há.
    private int peeked = -1;

    /**
     * The session block is written on the bare socket stream before any wrapping, so it leaves
     * ahead of every AES frame.
     */
    SecureTransport(Socket socket) throws IOException {
        this.socket = socket;

        final CipherStream cipher = new CipherStream();

        // bloco inicial: [tamanho (2 bytes)][RSA(chave AES + IV)]
        final byte[] chave = CipherStream.getAesKey().getEncoded();
        final byte[] iv = cipher.getIv();
        final byte[] sessao = new byte[chave.length + iv.length];
        System.arraycopy(chave, 0, sessao, 0, chave.length);
        System.arraycopy(iv, 0, sessao, chave.length, iv.length);
        final byte[] cifrado = CipherStream.encryptRsa(sessao, CipherStream.getServerPublicKey());
        final byte[] bloco = new byte[cifrado.length + 2];
        // The length prefix is the size of the RSA output, not of the plain key plus IV.
        AbstractStreamChannel.writeShort(cifrado.length, bloco, 0);
        System.arraycopy(cifrado, 0, bloco, 2, cifrado.length);
        socket.getOutputStream().write(bloco);

        // The pushback wrapper sits under BlockInputStream, so a byte taken while probing is
        // handed back before decryption sees it.
        this.raw = new PushbackInputStream(socket.getInputStream());
        this.input = new BlockInputStream(this.raw, cipher);
        this.output = new EncryptingOutputStream(socket.getOutputStream(), cipher);

        // Both channels share one input and one output stream, so a frame on one must be fully
        // read or written before the other is used.
        this.control = new PlainFrameTransport(this.input, this.output);
        this.data = new CompressedChannel(this.input, this.output);
    }

    /**
     * Envia o conteúdo pelo canal comprimido. Antes, verifica se o servidor já enviou algo, para
     * que readPacket o use e hasPendingByte o informe.
     */
    @Override
    public final void handlePacket(boolean close, byte type, byte[] content) {
        try {
            if (this.peeked == -1) {
                int b;
                // espera apenas 1ms para verificar se há um byte pendente na conexão.
                final int cur = this.socket.getSoTimeout();
                try {
                    this.socket.setSoTimeout(1);
                    b = this.raw.read();
                } catch (SocketTimeoutException ex) {
                    // A timeout, any other read error and end of stream (-1) all mean nothing is
                    // pending; the send goes ahead.
                    b = -1;
                } catch (IOException ex) {
                    b = -1;
                } finally {
                    this.socket.setSoTimeout(cur);
                }
                // Chegou o início de um bloco: ele é devolvido e o bloco é lido e decifrado por
                // inteiro, com a espera normal, para se obter o byte do canal.
                if (b != -1) {
                    this.raw.unread(b);
                    // peeked holds the decrypted channel byte, not the raw byte that was pushed
                    // back.
                    this.peeked = this.input.read();
                }
            }

            // Every outgoing packet goes through the compressed channel; type is written only as
            // the frame's tag.
            this.data.writeMessage(type, content);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Lê um pacote da conexão: [tag][conteúdo].
     */
    @Override
    public final byte[] readPacket() {
        try {
            int type;
            // A byte taken by the probe is consumed first, so the frame it started is read in
            // order.
            if (this.peeked != -1) {
                type = this.peeked;
                this.peeked = -1;
            } else {
                type = this.input.read();
            }
            return handlerFor(type).readMessage();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public final boolean hasPendingByte() {
        return this.peeked != -1;
    }

    private AbstractStreamChannel handlerFor(int type) {
        if (type == TYPE_DATA) {
            return this.data;
        } else if (type == TYPE_CONTROL) {
            return this.control;
        }
        // Only 0 and 1 are valid; -1 at end of stream also lands here.
        throw new ErroSped("Tipo de pacote incorreto: " + type);
    }

    /**
     * Fecha o socket.
     */
    @Override
    public final void close() {
        try {
            this.socket.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // relança a exceção sem exigir sua declaração.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
