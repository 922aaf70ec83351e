/*
 * Stand-in for the signing library's class JSignNet: the entry point that hands out the
 * library's certificate reader and signature validator.
 */
package jsignnet.aplicacao;

/**
 * Acesso aos serviços da biblioteca de assinatura.
 */
public final class JSignNet {

    private static final LeitorCertificados LEITOR = new LeitorCertificados();

    private static final ValidadorAssinatura VALIDADOR = new ValidadorAssinatura();

    private JSignNet() {
    }

    public static LeitorCertificados getLeitorCertificados() {
        return LEITOR;
    }

    public static ValidadorAssinatura getValidadorAssinatura() {
        return VALIDADOR;
    }
}
