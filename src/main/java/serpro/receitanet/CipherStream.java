/*
 * Encrypts and decrypts the data exchanged with the server using two schemes: a session AES key in
 * CBC mode, and RSA with PKCS1 padding. getAesKey draws one 128-bit key and holds it in a static
 * field, so every instance shares it. Each instance draws its own 16-byte IV on first use and
 * builds its encrypt and decrypt ciphers lazily from that key and IV. encryptRsa and decryptRsa
 * take the key as an argument, and getServerPublicKey supplies the server's key, read once from
 * the local keystore file. Every checked crypto failure is rethrown as an unchecked error.
 */
package serpro.receitanet;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import jsignnet.aplicacao.JSignNet;
import jsignnet.aplicacao.LeitorCertificados;
import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.erro.JSignException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Classe de utilitário para a criptografia dos dados trocados com o servidor.
 * 
 */
public final class CipherStream {

    /**
     * Per-instance CBC initialization vector, null until getIv first runs; both ciphers of this
     * instance are initialized with this same array, which is why decrypt can reverse encrypt on
     * one instance.
     */
    private byte[] iv;

    /**
     * Built on the first encrypt call and reused afterwards; doFinal returns it to its initialized
     * state, so each later message uses the same key and IV.
     */
    private Cipher encryptCipher;

    /**
     * Built on the first decrypt call from the same key and IV as the encrypt cipher, and reused
     * in the same way.
     */
    private Cipher decryptCipher;

    static {
        // Registers the Bouncy Castle provider once, when the class loads, which is what makes the
        // "BC" lookups in encryptRsa and decryptRsa resolve.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Retorna vetor de bytes com o IV, gerado aleatoriamente na primeira chamada.
     * 
     * @return o array
     */
    public final byte[] getIv() {
        // The first call fills 16 bytes, the AES block size that CBC needs for its IV, and later
        // calls return that same array.
        if (this.iv == null) {
            this.iv = new byte[16];

            // gera os bytes com um gerador de números aleatórios criptográfico.
            new SecureRandom().nextBytes(this.iv);
        }

        return this.iv;
    }

    /**
     * Shared by all instances and by both directions; null until getAesKey first runs.
     */
    private static Key aesKey;

    /**
     * Gera uma chave simétrica para ser usada durante a sessão atual de conversação com o servidor
     * da Receita Federal do Brasil.
     * 
     * @return chave de 128bits.
     */
    public static Key getAesKey() {

        // The key is drawn once and kept, so the key sent to the server is the one the ciphers use.
        if (aesKey != null) {
            return aesKey;
        } else {
            KeyGenerator generator = null;
            
            try {
                String cipherName = "AES/CBC/PKCS5Padding";

                // The key generator takes only the algorithm name, so the part before the first
                // slash is kept: "AES/CBC/PKCS5Padding" has its slash at index 3 and becomes
                // "AES".
                int slashIndex = cipherName.indexOf('/');

                if (slashIndex != -1) {
                    cipherName = cipherName.substring(0, slashIndex);
                }
                generator = KeyGenerator.getInstance(cipherName, "SunJCE");
            } catch (NoSuchAlgorithmException ex) {
                throw new ErroInterno("Máquina Java inadequada. Não possui criptografia desejada.", ex);
            } catch (NoSuchProviderException ex) {
                throw new ErroInterno("Biblioteca Bouncy Castle não foi encontrada.", ex);
            }
            
            // 128 bits gives a 16-byte AES key.
            generator.init(128);

            // The assignment stores the key before returning it, so the next call takes the early
            // return above.
            return aesKey = generator.generateKey();
            
        }
    }

    /**
     * Criptografa usando a chave gerada por {@link #getAesKey}.
     * 
     * @param payload
     *            os bytes a serem codificados.
     * 
     * @return o array de bytes encodado.
     */
    public final byte[] encrypt(byte[] payload) {
        try {
            Cipher cipher;

            // Reuses the cipher from an earlier call; otherwise builds one from the shared key and
            // this instance's IV and caches it.
            if (this.encryptCipher != null) {
                cipher = this.encryptCipher;
            } else {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
                AlgorithmParameterSpec spec = new IvParameterSpec(this.getIv());

                cipher.init(Cipher.ENCRYPT_MODE, getAesKey(), spec);
                this.encryptCipher = cipher;
            }

            // PKCS5 padding always adds bytes, so the output is the input rounded up to the next
            // multiple of 16 with at least one byte added: 20 bytes give 32, 16 give 32, and an
            // empty payload gives 16.
            return cipher.doFinal(payload);
        } catch (NoSuchAlgorithmException ex) {
            // Each checked failure is wrapped in the unchecked ErroInterno with a message naming
            // the kind of problem, so callers need no throws clause.
            throw new ErroInterno("Máquina Java inadequada. Não possui criptografia desejada.", ex);
        } catch (NoSuchPaddingException ex) {
            throw new ErroInterno("Máquina Java inadequada. Não possui criptografia desejada.", ex);
        } catch (InvalidKeyException ex) {
            throw new ErroInterno("Chave criptográfica escolhida incorretamente.", ex);
        } catch (IllegalStateException ex) {
            throw new ErroInterno("Cifra criptográfica não inicializada.", ex);
        } catch (IllegalBlockSizeException ex) {
            throw new ErroInterno("Cifra não suporta dados do tamanho informado.", ex);
        } catch (BadPaddingException ex) {
            throw new ErroInterno("Cifra não suporta dados do tamanho informado.", ex);
        } catch (NoSuchProviderException ex) {
            throw new ErroInterno("Biblioteca Bouncy Castle não foi encontrada.", ex);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new ErroInterno("Parâmetro de algoritmo criptográfico inválido.", ex);
        }
    }

    /**
     * Decriptografa usando a chave gerada por {@link #getAesKey}.
     * 
     * @param payload
     *            os bytes a serem decodificados.
     * 
     * @return o array de bytes decriptografado
     */
    public final byte[] decrypt(byte[] payload) {
        try {

            Cipher cipher;
            if (this.decryptCipher != null) {
                cipher = this.decryptCipher;
            } else {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
                AlgorithmParameterSpec spec = new IvParameterSpec(this.getIv());

                cipher.init(Cipher.DECRYPT_MODE, getAesKey(), spec);
                this.decryptCipher = cipher;
            }

            // The input must be a whole number of 16-byte blocks with valid padding; otherwise the
            // IllegalBlockSizeException or BadPaddingException is wrapped below.
            return cipher.doFinal(payload);
        } catch (NoSuchAlgorithmException ex) {
            throw new ErroInterno("Máquina Java inadequada. Não possui criptografia desejada.", ex);
        } catch (NoSuchPaddingException ex) {
            throw new ErroInterno("Máquina Java inadequada. Não possui criptografia desejada.", ex);
        } catch (InvalidKeyException ex) {
            throw new ErroInterno("Chave criptográfica escolhida incorretamente.", ex);
        } catch (IllegalStateException ex) {
            throw new ErroInterno("Cifra criptográfica não inicializada.", ex);
        } catch (IllegalBlockSizeException ex) {
            throw new ErroInterno("Cifra não suporta dados do tamanho informado.", ex);
        } catch (BadPaddingException ex) {
            throw new ErroInterno("Cifra não suporta dados do tamanho informado.", ex);
        } catch (NoSuchProviderException ex) {
            throw new ErroInterno("Biblioteca Bouncy Castle não foi encontrada.", ex);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new ErroInterno("Parâmetro de algoritmo criptográfico inválido.", ex);
        }
    }

    /**
     * Encripta os dados usando a chave informada.
     * 
     * @param payload
     *            o array de bytes com dados a serem encriptados.
     * @param key
     *            a chave utilizada na encriptação.
     * 
     * @return o array de bytes encriptado.
     */
    public static byte[] encryptRsa(byte[] payload, Key key) {
        try {
            // A new cipher is built on each call. PKCS1 padding limits the payload to the key
            // length in bytes minus 11, for example 117 bytes for a 1024-bit key.
            Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");

            cipher.init(Cipher.ENCRYPT_MODE, key);

            return cipher.doFinal(payload);
        } catch (NoSuchAlgorithmException ex) {
            throw new ErroInterno("Máquina Java inadequada. Não possui criptografia desejada.", ex);
        } catch (NoSuchPaddingException ex) {
            throw new ErroInterno("Máquina Java inadequada. Não possui criptografia desejada.", ex);
        } catch (InvalidKeyException ex) {
            throw new ErroInterno("Chave criptográfica escolhida incorretamente.", ex);
        } catch (IllegalStateException ex) {
            throw new ErroInterno("Cifra criptográfica não inicializada.", ex);
        } catch (IllegalBlockSizeException ex) {
            throw new ErroInterno("Cifra não suporta dados do tamanho informado.", ex);
        } catch (BadPaddingException ex) {
            throw new ErroInterno("Cifra não suporta dados do tamanho informado.", ex);
        } catch (NoSuchProviderException ex) {
            throw new ErroInterno("Biblioteca Bouncy Castle não foi encontrada.", ex);
        }
    }

    /**
     * Decripta os dados recebidos.
     * 
     * @param payload
     *            o array de bytes com dados a serem decriptados.
     * @param key
     *            a chave utilizada na desencriptação.
     * 
     * @return o array de bytes decriptado.
     */
    public static byte[] decryptRsa(byte[] payload, Key key) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");

            cipher.init(Cipher.DECRYPT_MODE, key);

            return cipher.doFinal(payload);
        } catch (NoSuchAlgorithmException ex) {
            throw new ErroInterno("Máquina Java inadequada. Não possui criptografia desejada.", ex);
        } catch (NoSuchPaddingException ex) {
            throw new ErroInterno("Máquina Java inadequada. Não possui criptografia desejada.", ex);
        } catch (InvalidKeyException ex) {
            throw new ErroInterno("Chave criptográfica escolhida incorretamente.", ex);
        } catch (IllegalStateException ex) {
            throw new ErroInterno("Cifra criptográfica não inicializada.", ex);
        } catch (IllegalBlockSizeException ex) {
            throw new ErroInterno("Cifra não suporta dados do tamanho informado.", ex);
        } catch (BadPaddingException ex) {
            // Unlike the other branches, a padding failure here becomes a ReceitanetException
            // under the controle.erro.transmissao message key, with the detail attached, rather
            // than ErroInterno.
            throw new ReceitanetException("controle.erro.transmissao", ex).withDetail("Cifra não suporta dados do tamanho informado.");
        } catch (NoSuchProviderException ex) {
            throw new ErroInterno("Biblioteca Bouncy Castle não foi encontrada.", ex);
        }
    }

    /**
     * Cached server key, filled once by loadServerPublicKey and shared by all callers.
     */
    static private PublicKey serverPublicKey;

    /**
     * Retorna a chave pública do servidor. A chave é obtida do certificado armazenado localmente.
     * 
     * @return a chave.
     */
    public static PublicKey getServerPublicKey() {
        // This check runs without the lock, so calls after the key is loaded never take it; the
        // loader checks again under the lock.
        if (serverPublicKey == null) {
            loadServerPublicKey();
        }

        return serverPublicKey;
    }

    private static synchronized void loadServerPublicKey() {
        // Second check under the class lock: if another thread loaded the key while this one
        // waited, the file is not read again.
        if (serverPublicKey == null) {
            try {
                File certFile = SecureSocketFactory.getCertificateFile();

                LeitorCertificados leitorCertificados = JSignNet.getLeitorCertificados();

                // Reads the trusted certificates from the keystore file given by
                // SecureSocketFactory, opened with the password from the message bundle.
                Map certs = leitorCertificados.getCertificadosConfiaveisJKS(certFile,

                Mensagens.getString("keystore.senha").toCharArray());

                // The file must hold exactly one certificate; zero or several are treated as
                // corruption.
                if (certs.size() != 1) {
                    throw new ErroSistema("erro.fatal.certificado_servidor").withDetail("Certificado local corrompido.");
                }

                // Takes the first certificate in that entry's chain and keeps its public key.
                serverPublicKey = ((X509CertificadoWrapper) certs.values().iterator().next()).getCadeiaCertificados()[0]
                        .getPublicKey();
            } catch (IOException e) {
                // Both read failures are logged at INFO and rethrown as ErroSistema, which its
                // constructors mark as SEVERE.
                Logger.getLogger("serpro.receitanet").info("Erro ao ler certificado local." + e);

                throw new ErroSistema("erro.fatal.certificado_servidor",

                e).withDetail("Certificado local corrompido ou indisponível.");
            } catch (JSignException e) {
                Logger.getLogger("serpro.receitanet").info("Erro ao ler certificado local." + e);

                throw new ErroSistema("erro.fatal.certificado_servidor",

                e).withDetail("Certificado local corrompido ou indisponível.");
            }
        }
    }
}
