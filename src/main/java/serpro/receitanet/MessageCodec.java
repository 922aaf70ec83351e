package serpro.receitanet;

import java.util.HashMap;
import java.util.Map;

import serpro.receitanet.util.ByteList;
import serpro.receitanet.util.Conversoes;

/**
 * Builds and parses the field-based message format: a code byte, then fields of a 1-byte header
 * (bit 7 = long length, low 5 bits = name length), the name, a 1- or 2-byte length and the data.
 */
public final class MessageCodec {

  private ByteList buffer = new ByteList();
  private boolean codeSet = false;
  private int mark;
  private HashMap fieldTypes = new HashMap();
  
  // Adiciona um campo ao buffer.
  // O conteudo deve ter menos de 64502 bytes.
  public final void addBytes(String field, byte[] content) {
    // Empty or null content adds nothing, so the receiver sees the field as absent.
    if (content == null || content.length == 0) return;
    
    field = field.toLowerCase();
    
    if (content.length < 256) {
      // Only the header length is clamped to 31; a longer name is still written in full, so the
      // header no longer matches it.
      byte fieldSize = (byte) Math.min(31, field.length());
      
      // Um byte para o tamanho (que sera maximo 31), o proprio campo e 1 byte para indicar o tamanho seguinte, de 0 a 255
      buffer.add(fieldSize);
      buffer.addAll(Conversoes.bytesFromString(field));
      // Lengths 128 to 255 become negative in the byte cast; parse reads them back unsigned with &
      // 0xFF.
      byte dataSize = (byte) content.length;
      buffer.add(dataSize);
      buffer.addAll(content);
      
    } else if (content.length < 64502) {
      byte fieldSize = (byte) (0x80 | Math.min(31, field.length()));
      
      // Um byte para o tamanho (que sera maximo 31), o proprio campo e 2 bytes para indicar o tamanho seguinte (maximo 64501)
      buffer.add(fieldSize);
      buffer.addAll(Conversoes.bytesFromString(field));
      byte[] contentSizeBytes = Conversoes.bytesFromLong(content.length);
      // Takes the two low-order bytes of the long, assuming bytesFromLong returns 8 bytes,
      // big-endian; for example 300 gives 0x01 0x2C.
      buffer.add(contentSizeBytes[6]);
      buffer.add(contentSizeBytes[7]);
      buffer.addAll(content);
      
    } else {
      throw new ErroSped("controle.erro.transmissao");
    }
  }
  
  // Adiciona uma string ao buffer
  public final void addString(String field, String value) {
    if (value == null) return;
    addBytes(field, Conversoes.bytesFromString(value));
  }
  
  // Adiciona um long ao buffer, com o tamanho especificado.
  public final void addLong(String field, long value, int size) {
    byte[] bytes = Conversoes.bytesFromLong(value);
    byte[] smaller = new byte[size];
    // Keeps the low size bytes; size must be between 1 and 8, or arraycopy throws.
    System.arraycopy(bytes, bytes.length - size, smaller, 0, size);
    addBytes(field, smaller);
  }
  
  public final boolean isTooLarge() {
    // The subtraction removes the code byte from the count.
    return (buffer.size() - 1) > 64502;
  }
  
  // Retorna um array com todo o conteudo do buffer, e limpa o buffer para acumular novos campos.
  // Certifique-se de que o campo de codigo foi definido.
  public final byte[] toBytes() {
    if (!codeSet)
      throw new IllegalStateException("Código da mensagem não foi informado");

    byte[] data = buffer.toArray();
    buffer.clear();
    // After this a new setCode is needed, because the buffer is empty again.
    codeSet = false;
    return data;
  }
 
  // Marca a posicao atual do buffer
  public final void mark() {
    mark = buffer.size();
  }
  
  // Retorna o buffer ao estado ativo mais recente de mark()
  public final void rollback() {
    // rollback assumes no clear since mark; after toBytes the mark can exceed size, and nothing is
    // removed.
    while (buffer.size() > mark) {
      buffer.removeLast();
    }
  }

  // Define o campo de codigo da mensagem.
  // Deve ser o primeiro campo adicionado ao buffer.
  public final void setCode(byte code) {
    // The code must be the first byte, since parse starts at offset 1.
    if (buffer.size() != 0)
      throw new IllegalStateException("É preciso definir o código primeiro.");
    codeSet = true;
    buffer.add(code);
  }
  
  public final void registerType(String fieldName, int type) {
    fieldTypes.put(fieldName.toUpperCase(), new Integer(type));
  }
  

  public final Map parse(byte[] data) {
    HashMap map = new HashMap();
    Integer type;
    
    // Starts at 1 to skip the code byte. A truncated message runs past the array end and throws
    // ArrayIndexOutOfBoundsException.
    for (int pos = 1; pos < data.length; ) {
      boolean shortField = (data[pos]&0x80) == 0;
      int fieldSize = 0x1F & data[pos]; // tamanho dos 5 bits
      // Names are compared in upper case, matching registerType.
      String fieldName = Conversoes.stringFromBytes(data, ++pos, fieldSize).toUpperCase();
      pos += fieldSize;
      
      int dataSize = 0x00;
      // Efetua a leitura do tamanho do conteudo do campo, considerando um campo curto (1 byte) ou longo (2 bytes)
      if (shortField) {
        dataSize = data[pos] & 0xFF;
        pos++;
      } else {
        dataSize = (int) Conversoes.longFromBytes(data, pos, 2);
        pos += 2;
      }
      
      // Se houver algum tipo associado ao campo, interprete os dados adequadamente.
      type = (Integer) fieldTypes.get(fieldName);
       
      // Fields whose names are not registered are skipped, but their data is still stepped over.
      if (type != null) {
          switch(type.intValue()) {
          case 0: {
            // Texto!
            map.put(fieldName, Conversoes.stringFromBytes(data, pos, dataSize));
            break;
          }
          case 1: {
            // Binario!
            byte[] bytes = new byte[dataSize];
            System.arraycopy(data, pos, bytes, 0, dataSize);
            map.put(fieldName, bytes);
            break;
          }
          // Types 2 to 5 all decode to Long; dataSize should not be more than 8 bytes.
          case 2:
          case 3:
          case 4:
          case 5: {
            map.put(fieldName, new Long(Conversoes.longFromBytes(data, pos, dataSize)));
            break;
          }
          case 6: {
            map.put(fieldName, Conversoes.longFromBytes(data, pos, dataSize) != 0);
            break;
          }
          default:
            throw new ErroInterno("Tipo de campo de mensagem inválido.").withDetail(type + "");
          }        
      }
         
      pos += dataSize;
    }
    
    return map;
  }
}
