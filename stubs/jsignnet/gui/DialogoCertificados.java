/*
 * Stand-in for the signing library's class DialogoCertificados: a modal dialog that lists the
 * certificates of the PKCS#12 files (*.p12, *.pfx) of a folder and returns the one chosen.
 */
package jsignnet.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jsignnet.crypto.X509CertificadoWrapper;

/**
 * Diálogo modal de escolha de um certificado digital entre os arquivos PKCS#12 de uma pasta.
 */
public final class DialogoCertificados extends JDialog {

    private final JPanel topo = new JPanel(new BorderLayout());
    private final JLabel rotuloPasta = new JLabel();
    private final DefaultListModel modelo = new DefaultListModel();
    private final JList lista = new JList(modelo);
    private final JPanel botoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    private final JButton botaoOk = new JButton("OK");

    /** Os certificados listados, na ordem da lista. */
    private final List certificados = new ArrayList();

    private X509CertificadoWrapper selecionado;

    private Logger logger;

    public DialogoCertificados(JDialog pai) {
        super(pai, true);
        montar();
    }

    public DialogoCertificados(JFrame pai) {
        super((Frame) pai, true);
        montar();
    }

    private void montar() {
        setTitle("Seleção de certificado digital");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        topo.add(rotuloPasta, BorderLayout.SOUTH);
        topo.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));

        lista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lista.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                botaoOk.setEnabled(lista.getSelectedIndex() >= 0);
            }
        });
        JScrollPane rolagem = new JScrollPane(lista);
        rolagem.setPreferredSize(new Dimension(560, 180));
        rolagem.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(0, 8, 0, 8), rolagem.getBorder()));

        botaoOk.setEnabled(false);
        botaoOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selecionado = (X509CertificadoWrapper) certificados.get(lista.getSelectedIndex());
                dispose();
            }
        });
        JButton cancelar = new JButton("Cancelar");
        cancelar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        botoes.add(botaoOk);
        botoes.add(cancelar);

        getContentPane().add(topo, BorderLayout.NORTH);
        getContentPane().add(rolagem, BorderLayout.CENTER);
        getContentPane().add(botoes, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(botaoOk);
        pack();
    }

    /**
     * Acrescenta um botão de ajuda com o ícone, que executa a ação.
     */
    public void setAjuda(Action acao, Icon icone) {
        JButton ajuda = new JButton(acao);
        ajuda.setIcon(icone);
        botoes.add(ajuda, 0);
        pack();
    }

    /** Registro onde vão os arquivos que não puderam ser lidos. */
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /** Componente exibido no alto do diálogo. */
    public void setLogotipo(JComponent logotipo) {
        topo.add(logotipo, BorderLayout.CENTER);
        pack();
    }

    /** Texto e tecla de atalho do botão que confirma a escolha. */
    public void setBotaoOk(String texto, char atalho) {
        botaoOk.setText(texto);
        botaoOk.setMnemonic(atalho);
        pack();
    }

    /**
     * Lista os certificados dos arquivos *.p12 e *.pfx da pasta; o primeiro fica selecionado.
     */
    public void setConfigurador(File pasta) {
        modelo.clear();
        certificados.clear();
        rotuloPasta.setText("Certificados (*.p12, *.pfx) da pasta " + pasta.getAbsolutePath());

        File[] arquivos = pasta.listFiles();
        if (arquivos == null) {
            arquivos = new File[0];
        }
        Arrays.sort(arquivos);
        SimpleDateFormat data = new SimpleDateFormat("dd/MM/yyyy");

        for (int i = 0; i < arquivos.length; i++) {
            String nome = arquivos[i].getName().toLowerCase();
            if (!arquivos[i].isFile() || !(nome.endsWith(".p12") || nome.endsWith(".pfx"))) {
                continue;
            }
            try {
                // Sem senha, só se leem os certificados guardados sem cifra; os outros se leem
                // ao assinar.
                KeyStore ks = KeyStore.getInstance("PKCS12");
                InputStream in = new FileInputStream(arquivos[i]);
                try {
                    ks.load(in, null);
                } finally {
                    in.close();
                }
                for (Enumeration aliases = ks.aliases(); aliases.hasMoreElements();) {
                    String alias = (String) aliases.nextElement();
                    if (!ks.isKeyEntry(alias)) {
                        continue;
                    }
                    Certificate[] certs = ks.getCertificateChain(alias);
                    X509Certificate[] cadeia = new X509Certificate[certs == null ? 0 : certs.length];
                    for (int j = 0; j < cadeia.length; j++) {
                        cadeia[j] = (X509Certificate) certs[j];
                    }
                    certificados.add(new X509CertificadoWrapper(cadeia, arquivos[i], alias));
                    if (cadeia.length > 0) {
                        modelo.addElement(nomeTitular(cadeia[0]) + " - válido até " + data.format(cadeia[0].getNotAfter())
                                + " (" + arquivos[i].getName() + ")");
                    } else {
                        modelo.addElement(arquivos[i].getName() + " - " + alias
                                + " (certificado protegido por senha)");
                    }
                }
            } catch (Exception e) {
                if (logger != null) {
                    logger.log(Level.INFO, "Arquivo de certificado ilegível: " + arquivos[i], e);
                }
            }
        }

        if (!modelo.isEmpty()) {
            lista.setSelectedIndex(0);
        }
        pack();
    }

    /**
     * @return O nome comum (CN) do titular, ou o nome distinto inteiro se não houver CN.
     */
    private static String nomeTitular(X509Certificate certificado) throws InvalidNameException {
        String nome = certificado.getSubjectX500Principal().getName();
        for (Iterator i = new LdapName(nome).getRdns().iterator(); i.hasNext();) {
            Rdn rdn = (Rdn) i.next();
            if ("CN".equalsIgnoreCase(rdn.getType())) {
                return rdn.getValue().toString();
            }
        }
        return nome;
    }

    /**
     * @return O certificado escolhido, ou {@code null} se o diálogo foi fechado sem escolha.
     */
    public X509CertificadoWrapper getCertificadoSelecionado() {
        return selecionado;
    }
}
