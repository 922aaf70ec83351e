/*
 * Contract for reading a file's header fields; ReceiptFileRecord implements it, parsing each value
 * from fixed byte offsets of the header.
 */
package serpro.receitanet;

/**
 * Fixed-layout header fields read from a declaration file.
 */
interface ReceiptRecord {

	boolean isDevelopment();

	boolean isCertifiable();

	boolean isValid();

	Integer getVersion();

	TipoNumeroInscricao getTaxIdType();

	String getTaxId();

	int getRectifier();

	Integer getFileTypeCode();

	byte[] getPayload();

	String getUF();

	long getControlNumber();

	Integer getCompetenceYear();

	String getName();

	int getRecordLength();

	String getFileExercise();

	String getExercise();

	Integer getPeriodCompetence();

	String getSystem();
}
