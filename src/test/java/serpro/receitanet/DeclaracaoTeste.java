package serpro.receitanet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * Monta, para os testes, arquivos de declaração válidos (GAPS seção 4): o cabeçalho do arquivo, o
 * corpo "#02" com alguns bytes de dados e o trailer "#99" com o CRC. Linhas terminam em CR LF.
 * <p>
 * Leiaute "#01" (DeclarationFile, 125 bytes): 0 "#01", 3 sistema (8), 11 exercício (4), 15
 * exercício do arquivo (4), 19 código do tipo de arquivo (5), 24 retificadora (1), 25 NI (14), 39
 * tipo do NI (1: CPF, 2: CNPJ, 3: NIRF), 40 versão (3), 43 nome (60), 103 UF (2), 105 número de
 * controle (10), 115 certificável ('1'), 116 período da competência (2), 118 ano da competência
 * (4), 122 marca de desenvolvimento (3, brancos em produção).
 * <p>
 * Leiaute antigo (ReceiptFileRecord, 115 bytes): 0 sistema (8), 8 exercício, 12 exercício do
 * arquivo, 16 código do tipo de arquivo (4), 20 retificadora, 21 NI, 35 tipo do NI, 36 versão, 39
 * nome, 99 UF, 101 número de controle, 111 certificável, 112 marca de desenvolvimento (3).
 * <p>
 * Para variar um campo: pegue cabecalho(..), troque os bytes na posição e grave com gravar(..).
 */
public final class DeclaracaoTeste {

    /** Posição do número de controle no leiaute "#01". */
    public static final int CONTROLE = 105;

    /** Posição do número de controle no leiaute antigo. */
    public static final int CONTROLE_ANTIGO = 101;

    public static final String NOME = "CONTRIBUINTE DE TESTE";

    /** Dados do corpo de criar(..). */
    public static final byte[] DADOS = "dados da declaracao de teste\r\n0123456789".getBytes();

    /** Declaração "#01" de produção, certificável, sem competência: veja criar(pasta, ni, nome, certificavel). */
    public static File criar(File pasta, String ni) throws IOException {
        return criar(pasta, ni, NOME, true);
    }

    /**
     * Declaração "#01" de produção sem competência, sistema "IRPF2024", exercício 2024, ano do
     * arquivo 2023, gravada em pasta com o nome nomeArquivo(ni). O tipo do NI vem do seu tamanho
     * (11: CPF, 14: CNPJ, 8: NIRF).
     */
    public static File criar(File pasta, String ni, String nome, boolean certificavel) throws IOException {
        return gravar(new File(pasta, nomeArquivo(ni)), cabecalho(ni, nome, certificavel), CONTROLE, DADOS);
    }

    /** A mesma declaração no leiaute antigo do cabeçalho (sem '#'). */
    public static File criarAntigo(File pasta, String ni, String nome, boolean certificavel) throws IOException {
        return gravar(new File(pasta, nomeArquivo(ni)), cabecalhoAntigo(ni, nome, certificavel), CONTROLE_ANTIGO, DADOS);
    }

    /** Os 8 primeiros dígitos do NI, "-TESTE" e a extensão das declarações (extensao.arquivos.declaracao). */
    public static String nomeArquivo(String ni) {
        // ni needs at least 8 characters; two NIs sharing the first 8 get the same file name in
        // one folder.
        return ni.substring(0, 8) + "-TESTE" + Mensagens.getString("extensao.arquivos.declaracao");
    }

    /** Cabeçalho "#01" de 125 bytes, número de controle em zeros (gravar o preenche). */
    public static String cabecalho(String ni, String nome, boolean certificavel) {
        // Widths add up to 125: 3+8+4+4+5+1+14+1+3+60+2+10+1+2+4+3. Competence period, year and
        // development mark are blank.
        return "#01" + "IRPF2024" + "2024" + "2023" + "00001" + "0" + campo(ni, 14) + tipo(ni) + "001"
                + campo(nome, 60) + "DF" + "0000000000" + (certificavel ? "1" : "0") + "  " + "    " + "   ";
    }

    /** Cabeçalho antigo de 115 bytes, número de controle em zeros (gravar o preenche). */
    public static String cabecalhoAntigo(String ni, String nome, boolean certificavel) {
        // Widths add up to 115; the type code has 4 digits and there are no competence fields.
        return "IRPF2024" + "2024" + "2023" + "0001" + "0" + campo(ni, 14) + tipo(ni) + "001"
                + campo(nome, 60) + "DF" + "0000000000" + (certificavel ? "1" : "0") + "   ";
    }

    /**
     * Grava cabecalho + CR LF, o corpo "#02" com os dados e o trailer "#99"; o número de controle
     * (CRC-32 da linha do corpo) é posto em cabecalho na posição posicaoControle, e o mesmo CRC vai
     * no trailer.
     */
    public static File gravar(File arquivo, String cabecalho, int posicaoControle, byte[] dados) throws IOException {
        // For the 40 bytes of DADOS this is "#020000000040CORPO\r\n", 20 bytes. Only this line,
        // not the data, goes into the CRC.
        String corpo = "#02" + digitos(dados.length) + "CORPO\r\n";
        CRC32 crc = new CRC32();
        crc.update(corpo.getBytes("ISO-8859-1"));
        // A CRC-32 is at most 4294967295, ten digits, so it always fills the 10-byte field.
        String controle = digitos(crc.getValue());
        // Overwrites exactly 10 bytes, so cabecalho must be at least posicaoControle + 10 long.
        String inicio = cabecalho.substring(0, posicaoControle) + controle
                + cabecalho.substring(posicaoControle + 10) + "\r\n";
        FileOutputStream saida = new FileOutputStream(arquivo);
        try {
            // ISO-8859-1 writes one byte per char, so string offsets are file offsets; characters
            // outside it become '?'.
            saida.write(inicio.getBytes("ISO-8859-1"));
            saida.write(corpo.getBytes("ISO-8859-1"));
            saida.write(dados);
            saida.write(("#99" + controle + "\r\n").getBytes("ISO-8859-1"));
        } finally {
            saida.close();
        }
        return arquivo;
    }

    private static String tipo(String ni) {
        // Any length other than 11 or 14 gives "3", not only 8.
        return ni.length() == 11 ? "1" : ni.length() == 14 ? "2" : "3";
    }

    private static String campo(String texto, int tamanho) {
        StringBuffer buffer = new StringBuffer(texto);
        while (buffer.length() < tamanho) {
            buffer.append(' ');
        }
        // Pads with spaces or cuts to tamanho: the 21-char NOME gets 39 spaces to fill 60.
        return buffer.substring(0, tamanho);
    }

    private static String digitos(long numero) {
        String texto = "000000000" + numero;
        // For example, 40 becomes "0000000040"; a number with more than 10 digits keeps only its
        // last 10.
        return texto.substring(texto.length() - 10);
    }

    private DeclaracaoTeste() {
    }
}
