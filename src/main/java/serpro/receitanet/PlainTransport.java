package serpro.receitanet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import serpro.receitanet.util.Format;

/**
 * Algoritmo básico de comunicação com o servidor.
 * 
 */
final class PlainTransport extends ReceitaBase implements HandshakeCompletedListener {
    /** socket de comunicação com o servidor. */
    private final SSLSocket socket;

    private final InputStream input;

    private final OutputStream output;

    private final Map handlers;

    /**
     * Wire type bytes: 0 selects the control channel, 1 the compressed data channel.
     */
    private static final Integer TYPE_CONTROL = new Integer(0);

    private static final Integer TYPE_DATA = new Integer(1);

    // byte lido antecipadamente da conexão; -1 quando não há.
    private int peeked = -1;

    PlainTransport(Socket socket) throws IOException, GeneralSecurityException {
        this.socket = SecureSocketFactory.createSslSocket(socket);

        this.socket.addHandshakeCompletedListener(this);

        try {
            this.socket.startHandshake();
        } catch (SSLHandshakeException ex) {
            // Only a CertificateException cause is kept and reported as a certificate error. Any
            // other handshake failure becomes a fatal connection error without its cause.
            if (ex.getCause() != null && ex.getCause() instanceof CertificateException) {
                throw new ErroGenerico("transmissao.erro.certificado", ex.getCause());
            } else {
                throw new ErroSistema("erro.fatal.conexao");
            }
        }

        this.input = this.socket.getInputStream();

        this.output = this.socket.getOutputStream();

        // set handlers.
        this.handlers = new HashMap();
        this.handlers.put(TYPE_CONTROL, new PlainFrameTransport(this.input, this.output));
        this.handlers.put(TYPE_DATA, new CompressedChannel(this.input, this.output));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handlePacket(boolean close, byte type, byte[] data) {
        // Before each send it polls for a type byte the server may already have sent, so
        // readPacket can use it and hasPendingByte can report it; a byte already held is kept.
        try {
            // espera apenas 1ms para verificar se há um byte pendente na conexão.
            int cur = socket.getSoTimeout();

            try {
                socket.setSoTimeout(1);
                // An I/O error or EOF (-1) here both count as no pending byte.
                if (this.peeked == -1) {
                    this.peeked = socket.getInputStream().read();
                }
            } catch (SocketTimeoutException ex) {
                this.peeked = -1;
            } catch (IOException ex) {
                this.peeked = -1;

            } finally {
                // Restores the previous timeout so later blocking reads keep their configured wait
                // instead of 1ms.
                socket.setSoTimeout(cur);
            }

            // sends through the compressed channel.
            ((AbstractStreamChannel) this.handlers.get(TYPE_DATA)).writeMessage(type, data);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Método inscrito ao término do handshake.
     */
    @Override
    public final void handshakeCompleted(HandshakeCompletedEvent evt) {
        // nothing to do.

    }

    /**
     * Lê um pacote da conexão.
     * 
     * @return o array de bytes com dados do pacote.
     * 
     */
    @Override
    public final byte[] readPacket() {
        try {
            if (this.peeked != -1) {
                try {
                    return handlerFor(this.peeked).readMessage();

                } finally {
                    // Cleared even if readMessage throws, so a failed read does not reuse the
                    // stale type byte.
                    this.peeked = -1;
                }
            } else {
                // At end of stream read() returns -1, which matches no handler and is reported by
                // handlerFor as an incorrect packet type.
                return handlerFor(this.input.read()).readMessage();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    @Override
    public final boolean hasPendingByte() {
        if (this.peeked != -1) {
            return true;
        } else {
            return false;
        }
    }

    private AbstractStreamChannel handlerFor(int type) {
        AbstractStreamChannel ret = null;
        Integer index;

        // Unknown values still get a lookup key, so they reach the error below instead of failing
        // early.
        if (type == TYPE_DATA.intValue()) {
            index = TYPE_DATA;
        } else if (type == TYPE_CONTROL.intValue()) {
            index = TYPE_CONTROL;
        } else {
            index = new Integer(type);
        }

        if (this.handlers.containsKey(index)) {
            ret = (AbstractStreamChannel) this.handlers.get(index);
        }

        if (ret == null) {
            Format fmt = new Format("Tipo de pacote incorreto: %d");
            throw new ErroSped(fmt.format(type));
        } else {
            return ret;
        }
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
