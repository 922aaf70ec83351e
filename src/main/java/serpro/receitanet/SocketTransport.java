/*
 * Opens a socket, performs a short handshake and returns a transport subclass chosen by the
 * server's one-byte reply; subclasses implement the abstract packet methods. The handshake writes
 * byte 1 and a 14-digit date, reads the server type, and for both accepted types skips 14 more
 * bytes before building the transport. connect records the local address that getMacAddress looks
 * up, so getMacAddress works only on a transport built by connect. Exceptions of any kind leave
 * connect unwrapped.
 */
package serpro.receitanet;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

import javax.net.SocketFactory;

import serpro.receitanet.util.Conversoes;
import serpro.receitanet.util.Misc;

public abstract class SocketTransport {
   
	/**
	 * Set only by connect after a successful handshake; null makes getMacAddress throw.
	 */
	private String localAddress = null;

    public static SocketTransport connect(final String enderecoHost, final int porta) throws IOException {
        final Socket s;
        try {
            s = SocketFactory.getDefault().createSocket();
            // Two-minute read timeout for the session; the ten-second wait for the server's reply
            // replaces it only briefly, and the finally restores it whether that read returns or
            // times out.
            final int timeoutOriginal = 2 * 60 * 1000; // 2 minutos de timeout
            s.setSoTimeout(timeoutOriginal);
            s.setReceiveBufferSize(1024 * 64);
            s.setSendBufferSize(1024 * 64);
            final InetSocketAddress dst = new InetSocketAddress(enderecoHost, porta);
            // An unresolvable host fails here with a message key instead of inside s.connect.
            if (dst.isUnresolved()) {
                throw new ReceitanetException("transmissao.erro.hostDesconhecido");
            }
            s.connect(dst);
            s.getOutputStream().write(1);
            // Fourteen zeros are sent unless a non-production build configures DataServidor; only
            // its digits are kept, and they are used only if exactly 14 remain.
            final String dataPadrao = "00000000000000";
            String dataServidor = dataPadrao;
            if (!Mensagens.getBoolean("build.producao")) {
                final String digitos = Misc.removerNaoDigitos(Misc.lerRecnetIni().getProperty("DataServidor", dataPadrao).trim());
                // só usa a data configurada se estiver completa (14 dígitos)
                if (digitos.length() == 14) {
                    dataServidor = digitos;
                }
            }
            s.getOutputStream().write(Conversoes.bytesFromString(dataServidor));
            final int tipoServidor;
            final int TS_SEGURO = 0x67;
            final int TS_PRIVADO = 0x45;
            final int TS_ERRO_CONEXAO = 0;
            //Timeout de 10 segundos pra ler a resposta do servidor
            final int TIMEOUT_RESPOSTA = 10 * 1000;
            s.setSoTimeout(TIMEOUT_RESPOSTA);
            try {
                tipoServidor = s.getInputStream().read();
            } finally {
                s.setSoTimeout(timeoutOriginal);
            }
            // End of stream gives -1, which matches no case and falls to the default error.
            switch (tipoServidor) {
                case TS_SEGURO: {
                    int i = 0;
                    // skip may skip fewer bytes than asked, so this loops until all 14 bytes after
                    // the type byte are consumed.
                    while (i != 14) {
                        i += s.getInputStream().skip(14 - i);
                    }
                    final SocketTransport st = new SecureTransport(s);
                    st.localAddress = s.getLocalAddress().getHostAddress();
                    return st;
                }
                case TS_ERRO_CONEXAO: {
                    final String erroConexao;
                    // Error reply: a length byte, then that many bytes of message text; a zero
                    // length uses the default connection message. The socket is closed in both
                    // branches before the error is thrown.
                    final int tamanho = s.getInputStream().read();
                    if (tamanho == 0) {
                        s.close();
                        erroConexao = Mensagens.getString("transmissao.erro.conexao");
                    } else {
                        final byte[] codigoMensagemErro = new byte[tamanho];
                        // One read may return fewer than tamanho bytes; only lidos bytes are
                        // decoded.
                        final int lidos = s.getInputStream().read(codigoMensagemErro);
                        s.close();
                        erroConexao = Conversoes.stringFromBytes(codigoMensagemErro, 0, lidos);
                    }
                    // Text with a dot at index 4 is split: e.g. "0042.xyz" gives message "xyz"
                    // with "0042" reported as the error code detail.
                    if (erroConexao.length() >= 5 && erroConexao.charAt(4) == '.') {
                        throw new ErroComMensagem(erroConexao.substring(5), false).withDetail("O código de erro informado é " + erroConexao.substring(0, 4));
                    } else {
                        throw new ErroComMensagem(erroConexao, false);
                    }
                }
                case TS_PRIVADO:
                    try {
                        int i = 0;
                        while (i != 14) {
                            i += s.getInputStream().skip(14 - i);
                        }
                        final SocketTransport socketTransport = new PlainTransport(s);
                        socketTransport.localAddress = s.getLocalAddress().getHostAddress();
                        return socketTransport;
                    } catch (final GeneralSecurityException e) {
                        throw (IOException) new IOException(e.getMessage()).initCause(e);
                    }
                default:
                    throw new ErroSistema("Protocolo de transporte desconhecido");
            }
        } catch (final Throwable e) {
            throw sneakyThrow(e);
        }
    }
	
	public final String getLocalAddress() {
		return this.localAddress;
	}
	
	/**
	 * Looks up the interface owning the local address and formats its hardware address as
	 * dash-separated upper-case hex pairs; a failed lookup yields null, and a null hardware
	 * address yields an empty string.
	 */
	public final String getMacAddress() {
		if (this.localAddress == null) {
			throw new IllegalStateException("Não é possível obter o MAC antes de se conectar");
		}
        try {
            NetworkInterface ni = null;
            try {
                ni = NetworkInterface.getByInetAddress(InetAddress.getByName(this.localAddress));
            } catch (SocketException e) {
                return null;
            } catch (UnknownHostException e) {
                return null;
            }
            if (ni == null) {
                return null;
            }
            Method getHardwareAddress;
            try {
                // Found by reflection, so a runtime lacking getHardwareAddress yields null instead
                // of failing.
                getHardwareAddress = ni.getClass().getMethod("getHardwareAddress", (Class[]) null);
            } catch (SecurityException ex) {
                return null;
            } catch (NoSuchMethodException ex) {
                return null;
            }
            byte[] macArray;
            try {
                macArray = (byte[]) getHardwareAddress.invoke(ni, (Object[]) null);
            } catch (IllegalArgumentException ex) {
                return null;
            } catch (IllegalAccessException ex) {
                return null;
            } catch (InvocationTargetException ex) {
                return null;
            }
            final StringBuffer mac = new StringBuffer();
            if (macArray != null) {
                final String hex = Conversoes.hexStringFromBytes(macArray);
                // Two hex characters per group with a dash after all but the last, e.g. a
                // 12-character hex string becomes six groups joined by five dashes.
                for (int len = hex.length(), offset = 0; offset < len; offset += 2) {
                    mac.append(hex, offset, offset + 2);
                    if (offset < len - 2) {
                        mac.append('-');
                    }
                }
            }
            return mac.toString().toUpperCase();
        } catch (NullPointerException ex) {
            return null;
        }
	}
	
	public abstract boolean hasPendingByte();
    public abstract void close() throws IOException;
    public abstract void handlePacket(final boolean flag, final byte tag, final byte[] content);
    public abstract byte[] readPacket();

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
