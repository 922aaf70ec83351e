package serpro.receitanet;

/**
 * Fixed-layout header fields read from a receipt file.
 */
interface ReceiptRecord {

	boolean hasNoTrailer();

	boolean isFlagged();

	boolean isValid();

	Integer getRegistrationNumber();

	TipoNumeroInscricao getTaxIdType();

	String getTaxId();

	int getVersionDigit();

	Integer getSequenceNumber();

	byte[] getPayload();

	String getEventCode();

	long getControlNumber();

	Integer getReserved2();

	String getName();

	int getRecordLength();

	String getOwnerCode();

	String getBranchCode();

	Integer getReserved1();

	String getHeaderTag();
}
