/*
 * Reads a declaration file's header once, checks that it starts with #01 and is at least 125 bytes
 * long, and keeps it in dados. Each getter then decodes one fixed-offset field of that array, such
 * as the control number at bytes 105 to 114 or the tax ID at 25 to 38. Most numeric fields that
 * fail to parse raise VerificationException with the corrupt-file key. Bytes from 125 onward are
 * returned as the payload.
 */
package serpro.receitanet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import serpro.receitanet.util.Conversoes;

final class DeclarationFile implements ReceiptRecord {
	/**
	 * Whole header array; never reassigned after the constructor.
	 */
	private byte[] dados;

	/**
	 * The stream is closed before getHeader is called, so the header bytes have to be held by hr
	 * by then.
	 */
	DeclarationFile(File arquivo) throws IOException {
		HeaderReader hr;
		BufferedInputStream fis = null;
		try {
			fis = new BufferedInputStream(new FileInputStream(arquivo));
			hr = new HeaderReader(fis);
		} finally {
			if (fis != null)
				fis.close();
		}
		byte[] header = hr.getHeader();
		// Header começa com #01
		boolean numeroMagico = header.length >= 3
				&& header[0] == 35 /*#*/
				&& header[1] == 48 // 0 
				&& header[2] == 49; // 1
		if (!numeroMagico)
			throw new VerificationException("msg.erro.arquivo_invalido.arquivo_corrompido");
		// verificar pelo tamanho mínimo do header 
		int tamanhoMin = 125;
		if (header.length < tamanhoMin) 
			// tamanho inválido
			throw new VerificationException("msg.erro.arquivo_invalido.arquivo_corrompido");
		dados = header;
	}

	@Override
	public final long getControlNumber() {
		try {
			return Long.parseLong(Conversoes.stringFromBytes(dados, 105, 10));
		} catch (NumberFormatException e) {
			throw new VerificationException("msg.erro.arquivo_invalido.arquivo_corrompido");
		}
	}

	@Override
	public final String getExercise() {
		String texto= Conversoes.stringFromBytes(dados, 11, 4).trim();
		return texto.length() == 0 
			? null  /* campo opcional, pode ser branco*/ 
			: texto;
	}

	@Override
	public final boolean isValid() {
		// Each of these fields may contain only digits or spaces; exercise (11), rectifier (24)
		// and tax ID (25) may still be fully blank at this stage.
		int[][] indices = { 
				{ 11, 4 }, 
				{ 15, 4 },
				{ 19, 5 },
				{ 24, 1 },
				{ 39, 1 },
				{ 105, 10 },
				{ 25, 14 } 
			};
		for (int i = 0; i < indices.length; i++) {
			if (!isNumberOrSpace(indices[i][0], indices[i][1]))
				return false;
		}
		// Each of these fields must hold at least one non-space byte; the system field at 3 is
		// checked only here, so any characters pass as long as it is not all spaces.
		int[][] navazios = {
				{ 15, 4 },
				{ 19, 5 },
				{ 39, 1 },
				{ 105, 10 },
				{ 3, 8 },
				{ 25, 14 }
			};
		for (int i = 0; i < navazios.length; i++) {
			int posicao =  navazios[i][0];
			int qtd = navazios[i][1];
			if (isBlank(posicao, qtd))
				return false;
		}
		return true;
	}

	private boolean isNumberOrSpace(int posicao, int tamanho) {
		int i = posicao;
		while (i < posicao + tamanho) {
			// Masking reads the byte as 0 to 255 before comparing with the ASCII digits and space.
			int x = dados[i] & 0xFF;
			if (x >= '0' && x <= '9' || x==' ') {
				i++;
				continue;
			} else {
				return false;
			}
		}
		return true;
	}

	private boolean isBlank(int posicao, int tamanho) {
		int i = posicao;
		while (i < posicao + tamanho) {
			int x = dados[i] & 0xFF;
			if (x == ' ') {
				i++; // consome e continua
				continue;
			} else {
				return false; // encontrou caractere não vazio
			}
		}
		return true;
	}


	@Override
	public final boolean isDevelopment() {
		// Looks at the last three bytes of the header, whatever its length; for a 125-byte header
		// those are bytes 122 to 124.
		return !isBlank(dados.length - 3, 3);
	}

	@Override
	public final boolean isCertifiable() {
		// Byte 115 equal to '1' marks the file as certifiable.
		return dados[115] == 49;
	}

	@Override
	public final TipoNumeroInscricao getTaxIdType() {
		String id = Conversoes.stringFromBytes(dados, 39, 1);
		// A non-digit byte makes Integer.parseInt throw NumberFormatException, which is not caught
		// here; digits 1, 2 and 3 map to CPF, CNPJ and NIRF.
		int numeroInscricao = Integer.parseInt(id);
		String type;
		switch (numeroInscricao) {
		case 1:
			type = "CPF";
			break;
		case 2:
			type = "CNPJ";
			break;
		case 3:
			type = "NIRF";
			break;
		default:
			throw new ErroInterno("erro.imp.tipo_ni_invalido").withDetail(""+numeroInscricao);
		}

		return TipoNumeroInscricao.porNome(type); 
	}

	@Override
	public final String getTaxId() {	
		return Conversoes.stringFromBytes(dados, 25, 14).trim();
	}

	@Override
	public final Integer getFileTypeCode() {
		try {
			return Integer.valueOf(Conversoes.stringFromBytes(dados, 19, 5));
		} catch (NumberFormatException e) {
			throw new VerificationException("msg.erro.arquivo_invalido.arquivo_corrompido");
		}
	}

	@Override
	public final byte[] getPayload() {
		// For example, a 200-byte header yields a 75-byte payload; a header of exactly 125 bytes
		// yields an empty array.
		byte [] payload = new byte[Math.max(dados.length - 125, 0)];
		System.arraycopy(dados, 125,	payload, 0, payload.length);
		return payload;
	}

	@Override
	public final int getRectifier() {
		// The ASCII byte minus '0' gives the rectifier number, for example '3' gives 3; a byte
		// below '0', such as a space, throws.
		int i = (dados[24]&0xFF) - 48;
		if (i < 0)
			throw new VerificationException("msg.erro.arquivo_invalido.arquivo_corrompido");
		return i;
	}

	@Override
	public final String getUF() {
		return Conversoes.stringFromBytes(dados, 103, 2);
	}

	@Override
	public final Integer getVersion() {
		try {
			return Integer.valueOf(Conversoes.stringFromBytes(dados, 40, 3));
		} catch (NumberFormatException e) {
			throw new VerificationException("msg.erro.arquivo_invalido.arquivo_corrompido");
		}
	}

	@Override
	public final String getFileExercise() {
		String s = Conversoes.stringFromBytes(dados, 15, 4);
		return (s.length()==0) ? null: s;
		
	}

	@Override
	public final String getName() {
		return Conversoes.stringFromBytes(dados, 43, 60);
	}

	@Override
	public final String getSystem() {
		return Conversoes.stringFromBytes(dados, 3, 8).trim();
	}

	@Override
	public final Integer getCompetenceYear() {
		// An all-space year means the optional field is absent and returns null; any other
		// non-number is treated as corruption.
		if (isBlank(118, 4))
			return null;
		try {
			return Integer.valueOf(Conversoes.stringFromBytes(dados, 118, 4));
		} catch (NumberFormatException e) {
			throw new VerificationException("msg.erro.arquivo_invalido.arquivo_corrompido");
		}
	}

	@Override
	public final Integer getPeriodCompetence() {
		// Same rule as the competence year, applied to the two bytes at 116 and 117.
		if (isBlank(116, 2))
			return null;
		try {
			return Integer.valueOf(Conversoes.stringFromBytes(dados, 116, 2));
		} catch (NumberFormatException e) {
			throw new VerificationException("msg.erro.arquivo_invalido.arquivo_corrompido");
		}
	}

	@Override
	public final int getRecordLength() {
		return 105;
	}
	
}
