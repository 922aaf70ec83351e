/*
 * Decodes a server message that can carry a file and a text, and writes that file locally. The
 * constructor registers field types on sink, parses the message and maps SUBTIPO to a Situacao.
 * save picks the folder from LOCAL_ARQ, checks that the target resolves inside that folder, and
 * writes the bytes. getText and getPrefix split the text around a dot at its fifth character.
 */
package serpro.receitanet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;


/**
 * Mensagem do servidor que pode trazer um arquivo a ser gravado localmente.
 */
public final class FileTransfer extends AbstractMessage {

  // Subtipo de envio
  private char subtype;
  
  // Nome do arquivo
  private String fileName;
  
  // Localizacao do arquivo recebido
  private char location = 0x00;
  
  // Conteudo do arquivo
  private byte[] content;
  
  // Conteudo textual associado ao arquivo recebido
  private String text;

  /**
   * Looked up from Situacao.VALORES by subtype; isAvailable reads it.
   */
  private Situacao kind;
  
  /**
   * A missing SUBTIPO fails when it is unboxed, and that NullPointerException is turned into
   * ErroSped. Numeric fields are read back as Long, which the casts below assume.
   */
  public FileTransfer(SocketTransport transport, byte[] message) {
    super(transport, message);

    // Tipos de campo: 0 = texto, 1 = binario, 2 = numero
    sink.registerType("SUBTIPO", 2);
    sink.registerType("NOME_ARQ", 0);
    sink.registerType("LOCAL_ARQ", 2);  
    sink.registerType("ARQ", 1);  
    sink.registerType("TEXTO", 0);  
  
    Map fields = sink.parse(message);
   
    try {
      // Determina o tipo de envio efetuado
      subtype = (char) ((Long) fields.get("SUBTIPO")).intValue();

      // Preenche o nome do arquivo (se disponivel)
      if (fields.containsKey("NOME_ARQ"))
        fileName = (String) fields.get("NOME_ARQ");
  
      // Preenche o local recebido (se aplicavel)
      if (fields.containsKey("LOCAL_ARQ"))
        location = (char) ((Long) fields.get("LOCAL_ARQ")).intValue();
  
      // Preenche o conteudo recebido (se aplicavel)
      if (fields.containsKey("ARQ"))
        content = (byte[]) fields.get("ARQ");
  
      // Preenche o texto recebido (se aplicavel)
      text = (String) fields.get("TEXTO");
  
      kind = Situacao.VALORES[subtype];
    } catch (NullPointerException e) {
      throw new ErroSped("transmissao.erro.mensagem_desconhecida")
      .withDetail("Transmissão cancelada. Dados inválidos recebidos do servidor.");
    }
  }

  /**
   * Does nothing when there is no content, and uses the receipt's file name when NOME_ARQ is
   * absent. Location 0 writes beside the transmitted file, 1 uses the folder and name the user
   * picks, 2 uses the configuration directory, and any other value raises ReceitanetException
   * carrying the server text.
   */
  public final void save(Receipt receipt) {
    if (content == null || content.length == 0)
      return;

    File file = null;
    FileOutputStream stream = null;
    String filename = fileName == null ? receipt.getReceiptFileName() : fileName;
    String path = null;

    switch (location) {
      case 0x00:
        // Mesma pasta do arquivo transmitido
        path = receipt.getArquivo().getAbsoluteFile().getParent();
        break;
      case 0x01: {
        // Arquivo escolhido pelo usuario: a pasta e o nome vêm da escolha
        File escolhido = new File(chooseFile(receipt));
        path = escolhido.getParent();
        filename = escolhido.getName();
        break;
      }
      case 0x02: {
        path = ConfigPaths.getConfigDir().getAbsolutePath(); 
        break;
      }
      default:
        throw new ReceitanetException("transmissao.erro.mensagem_desconhecida").withDetail(text);
    }
    
    // The received name is joined to the folder here, so checkInside confirms where it resolves
    // before any byte is written.
    file = new File(path, filename);

    try {
      checkInside(path, file);
      stream = new FileOutputStream(file);
      stream.write(content);
    } catch (IOException ex) {
      throw new FileWriteException(filename, ex);
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Walks up the canonical parents of the file and returns once one equals the canonical base
   * folder. For example, base /a with the name "../b.txt" resolves to /b.txt, whose parents never
   * reach /a, so an IOException follows.
   */
  private static void checkInside(String base, File file) throws IOException {
    File dir = new File(base).getCanonicalFile();
    for (File f = file.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()) {
      if (f.equals(dir))
        return;
    }
    throw new IOException("Nome de arquivo inválido: " + file.getName());
  }

  /**
   * Repeats the save dialog until it has a usable path. Cancelling falls to the default branch and
   * takes the suggested file. An existing file needs a yes to overwrite it, and a new file needs
   * an existing folder. Each path is probed by creating and deleting the file, and an IOException
   * restarts the loop.
   */
  private String chooseFile(Receipt receipt) {
    String path = null;
    
    String parentPath = receipt.getArquivo().getAbsoluteFile().getParent();
    JFileChooser chooser = null;
    
    chooser  = new JFileChooser(parentPath);
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setDialogType(JFileChooser.SAVE_DIALOG);

    String defaultFileName = fileName == null ? receipt.getReceiptFileName() : fileName;
    // Taking getName keeps only the last component of the default name, so the suggestion stays in
    // the transmitted file's folder.
    File suggestedFile = new File(parentPath, new File(defaultFileName).getName());
    chooser.setSelectedFile(suggestedFile);
    
    while (path == null) {
      switch (chooser.showSaveDialog(null)) {
        default:
          path = suggestedFile.getAbsolutePath();
          break;
        case JFileChooser.APPROVE_OPTION:
          if (chooser.getSelectedFile().exists()) {
            if (JOptionPane.showConfirmDialog(
                null,
                "Quer sobrescrever o arquivo " + chooser.getSelectedFile().getName() + "?",
                "Receitanet",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
              path = chooser.getSelectedFile().getAbsolutePath();
            }
          } else {
            if (chooser.getSelectedFile().getParentFile().exists()) {
              path = chooser.getSelectedFile().getAbsolutePath();
            } else {
              serpro.receitanet.gui.Mensagens.exibirAviso("Favor informar uma pasta que já existe.");
            }
          }
      } // switch
      if (path != null) {
        // Verifica se o caminho escolhido pode ser gravado
        try {
          File file = new File(path);
          file.createNewFile();
          file.delete();
        } catch (IOException ex) {
          path = null;
        }
      }
    }
    return path;
  }

  /**
   * When the fifth character is a dot, the first four characters form a prefix; for example
   * "E001.Falha" gives "Falha" here and "E001" from getPrefix.
   */
  public final String getText() {
    if (text.length() >= 5 && text.charAt(4) == '.') return text.substring(5);
    return text;
  }
  
  public final String getPrefix() {
    if (text.length() >= 5 && text.charAt(4) == '.') return text.substring(0, 4);
    return "";
  }

  public final boolean isAvailable() {
    return kind.isAtivo();
  }

}
