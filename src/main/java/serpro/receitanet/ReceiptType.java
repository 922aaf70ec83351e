package serpro.receitanet;

/**
 * Enum que representa se o recibo foi habilitado, explicitamente, ou não.
 * 
 */
public final class ReceiptType {

    /** recibo habilitado. */
    private boolean enabled;

    private static ReceiptType MODE_PLAIN = new ReceiptType(false, false);

    private static ReceiptType MODE_CHECKED = new ReceiptType(false, true);

    private static ReceiptType MODE_FORCED = new ReceiptType(true, false);

    /**
     * Order is plain, checked, forced.
     */
    static final ReceiptType[] ALL_MODES = { MODE_PLAIN, MODE_CHECKED, MODE_FORCED };

    private ReceiptType(boolean enabled, boolean checked) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

}
