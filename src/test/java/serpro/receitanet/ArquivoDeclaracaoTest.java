/*
 * Tests how ControleReceitanet.abrirArquivo reads declaration files. Headers in both layouts are
 * built by overwriting fixed positions, and each getter must return the value planted there. A
 * valid file must pass verifyIntegrity, report its whole-file MD5 and stream back byte for byte.
 * Corrupted variants saved under the same name must be rejected with the corrupted-file message.
 * DeclaracaoTeste supplies the headers, control offsets and file writing.
 */
package serpro.receitanet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArquivoDeclaracaoTest {

    /**
     * A 14-digit number, which the first test expects to be read back as a CNPJ.
     */
    private static final String NI = "12345678000190";

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    /**
     * Overwrites in place without changing the length, so later field positions do not shift. For
     * example, trocar("ABCDE", 1, "xy") gives "AxyDE".
     */
    private static String trocar(String texto, int posicao, String valor) {
        return texto.substring(0, posicao) + valor + texto.substring(posicao + valor.length());
    }

    private File gravar(String nome, String conteudo) throws Exception {
        File arquivo = new File(pasta.getRoot(), nome);
        Files.write(arquivo.toPath(), conteudo.getBytes("ISO-8859-1"));
        return arquivo;
    }

    private static String ler(File arquivo) throws Exception {
        return new String(Files.readAllBytes(arquivo.toPath()), "ISO-8859-1");
    }

    @Test
    public void osDoisLeiautesLeemOsCamposEmSuasPosicoes() throws Exception {
        File raiz = pasta.getRoot();
        String novo = DeclaracaoTeste.cabecalho(NI, "EMPRESA", true);
        // New layout: system at offset 3; a run at 11 carrying exercise 2025, file exercise 2024,
        // type code 7 and rectifier 1; version "042" at 40; UF at 103; and "112023" at 116, read
        // back as period 11 of 2023.
        novo = trocar(trocar(trocar(trocar(novo, 3, "SISTEMA1"), 11, "20252024000071"), 40, "042"), 103, "SP");
        novo = trocar(novo, 116, "112023");
        String antigo = DeclaracaoTeste.cabecalhoAntigo(NI, "EMPRESA", true);
        // The old layout puts the system and exercise run at 0, version at 36 and UF at 99, and
        // has no competence, so both competence values are expected as 0.
        antigo = trocar(trocar(trocar(antigo, 0, "SISTEMA120252024" + "00071"), 36, "042"), 99, "SP");
        // Each row holds the header, the offset of its 10-digit control number, the expected
        // period and the expected year.
        Object[][] casos = {
            { novo, DeclaracaoTeste.CONTROLE, 11, 2023 },
            { antigo, DeclaracaoTeste.CONTROLE_ANTIGO, 0, 0 },
        };
        for (int i = 0; i < casos.length; i++) {
            int controle = ((Integer) casos[i][1]).intValue();
            File arquivo = DeclaracaoTeste.gravar(new File(raiz, DeclaracaoTeste.nomeArquivo(NI)),
                    (String) casos[i][0], controle, DeclaracaoTeste.DADOS);
            Receipt r = new ControleReceitanet().abrirArquivo(arquivo, null);
            assertTrue(r instanceof ArquivoDeclaracao);
            assertEquals("SISTEMA1", r.getSystem());
            assertEquals("2025", r.getExercise());
            assertEquals("2024", r.getFileExercise());
            assertEquals(Integer.valueOf(7), r.getFileTypeCode());
            assertEquals(1, r.getRectifier());
            assertEquals(NI, r.getNi());
            assertEquals(TipoNumeroInscricao.cnpj, r.getNiType());
            assertEquals(Integer.valueOf(42), r.getVersion());
            assertEquals("EMPRESA", r.getName().trim());
            assertEquals("SP", r.getUF());
            // The control number is taken from the written file at the layout's offset, so the
            // getter must read exactly those 10 digits.
            assertEquals(Long.parseLong(ler(arquivo).substring(controle, controle + 10)), r.getControlNumber());
            assertTrue(r.isCertifiable());
            assertFalse(r.isDevelopment());
            assertEquals(casos[i][2], r.getPeriodCompetence());
            assertEquals(casos[i][3], r.getCompetenceYear());
            // o número de controle na posição do leiaute confere com o corpo
            r.verifyIntegrity();
        }
    }

    @Test
    public void aIntegridadeConfereOsCrcsEPassaOArquivoSemMudanca() throws Exception {
        File boa = DeclaracaoTeste.criar(pasta.getRoot(), NI);
        byte[] bytes = Files.readAllBytes(boa.toPath());
        Receipt r = new ControleReceitanet().abrirArquivo(boa, null);
        r.verifyIntegrity();
        // The digest covers the whole file as written, envelope-free here, so the stored hash and
        // the recomputed one must both match it.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(bytes);
        assertArrayEquals(md5, r.getFileHash());
        assertArrayEquals(md5, r.calcularResumo());
        InputStream fluxo = r.openStream();
        ByteArrayOutputStream lidos = new ByteArrayOutputStream();
        for (int b = fluxo.read(); b != -1; b = fluxo.read()) {
            lidos.write(b);
        }
        fluxo.close();
        assertArrayEquals(bytes, lidos.toByteArray());
        // um nome sem extensão também é lido
        new ControleReceitanet().abrirArquivo(gravar("12345678SEMPONTO", ler(boa)), null).verifyIntegrity();

        String texto = ler(boa);
        // "#99" locates the trailer; the corruptions below are placed relative to it, and trailer
        // + 3 is where its 10-digit number starts.
        int trailer = texto.indexOf("#99");
        String[] corrompidos = {
            texto.replace("CORPO", "CORPX"),                        // corpo não confere com o número de controle
            trocar(texto, trailer + 3, "0000000001"),               // trailer não confere
            texto.substring(0, trailer - 5),                        // termina dentro dos dados do corpo
            texto + "X",                                            // algo depois do trailer
        };
        for (int i = 0; i < corrompidos.length; i++) {
            // The good file's name is reused so that the only difference is the content. The fail
            // call throws an AssertionError, which the catch does not intercept.
            Receipt corrompido = new ControleReceitanet().abrirArquivo(gravar(boa.getName(), corrompidos[i]), null);
            try {
                corrompido.verifyIntegrity();
                fail("aceitou o caso " + i);
            } catch (VerificationException e) {
                assertTrue(e.getMessage().endsWith(Mensagens.getString("msg.erro.arquivo_invalido.arquivo_corrompido")));
            }
        }
    }
}
