/*
 * Round-trip tests of MessageCodec: one instance writes fields after setCode, and a second
 * registers upper-case names with type numbers and parses the bytes into a map. The type numbers
 * are used as 0 for text, 1 for bytes, 2 for numbers, and 6 for a flag that comes back as Boolean.
 */
package serpro.receitanet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class MessageCodecTest {

    @Test
    public void camposCurtosELongosVoltamComoForamEscritos() {
        MessageCodec codec = new MessageCodec();
        // 300 bytes cannot fit a one-byte length, so this field takes the long form; the 7 in the
        // last byte shows nothing was cut.
        byte[] longo = new byte[300];
        longo[299] = 7;
        codec.setCode((byte) 'A');
        codec.addString("Nome", "José");
        codec.addLong("tamanho", 300, 8);
        codec.addBytes("dados", longo);
        codec.addLong("flag", 1, 1);
        byte[] bytes = codec.toBytes();

        // Byte 0 is the code. "Nome" goes out lower-cased after its one-byte length 4, and the
        // content length sits at 6. The é of José is the single byte 0xE9 at 10, one byte per
        // character as in ISO-8859-1.
        assertEquals('A', bytes[0]);
        // curto: [tamanho do nome][nome][1 byte de tamanho][conteúdo]
        assertEquals(4, bytes[1]);
        assertEquals('n', bytes[2]);
        assertEquals(4, bytes[6]);
        assertEquals((byte) 0xE9, bytes[10]);

        MessageCodec leitor = new MessageCodec();
        leitor.registerType("NOME", 0);
        leitor.registerType("TAMANHO", 2);
        leitor.registerType("DADOS", 1);
        leitor.registerType("FLAG", 6);
        Map campos = leitor.parse(bytes);
        assertEquals("José", campos.get("NOME"));
        assertEquals(Long.valueOf(300), campos.get("TAMANHO"));
        assertArrayEquals(longo, (byte[]) campos.get("DADOS"));
        assertEquals(Boolean.TRUE, campos.get("FLAG"));
    }

    @Test
    public void campoNaoRegistradoEIgnoradoEVazioNaoEEscrito() {
        MessageCodec codec = new MessageCodec();
        codec.setCode((byte) 1);
        // An empty field is not written and "outro" has no registered type, so only TEXTO comes
        // back.
        codec.addBytes("vazio", new byte[0]);
        codec.addString("outro", "x");
        codec.addString("texto", "y");
        MessageCodec leitor = new MessageCodec();
        leitor.registerType("TEXTO", 0);
        leitor.registerType("VAZIO", 1);
        Map campos = leitor.parse(codec.toBytes());
        assertEquals(1, campos.size());
        assertEquals("y", campos.get("TEXTO"));
    }

    @Test
    public void marcaDesfazCamposGrandes() {
        MessageCodec codec = new MessageCodec();
        codec.setCode((byte) 'A');
        codec.addString("ni", "123");
        // rollback undoes only fields added after mark, so ni stays.
        codec.mark();
        codec.addBytes("a", new byte[40000]);
        codec.addBytes("b", new byte[40000]);
        // The 80,000 bytes added after the mark are enough to pass the size limit.
        assertTrue(codec.isTooLarge());
        codec.rollback();
        assertFalse(codec.isTooLarge());
        MessageCodec leitor = new MessageCodec();
        leitor.registerType("NI", 0);
        leitor.registerType("A", 1);
        Map campos = leitor.parse(codec.toBytes());
        assertEquals("123", campos.get("NI"));
        assertFalse(campos.containsKey("A"));
    }
}
