/*
 * Tests Main end to end against the database named in WelreLin.ini in the working directory. A
 * one-time setup recreates table EXAME_TESTE with two exams. Each test then copies the laudo and
 * sublaudo templates from the classpath into a fresh temporary folder and runs Main through
 * ValidarPDFTest.executar, which captures what Main prints. The tests check the PDF text, the
 * compiled .jasper files, viewer mode, the missing-template message and the password read from the
 * ini file. The last test checks that RelatorioUtils.compilarRelatorio writes to exactly the path
 * it is given.
 */
package br.com.welrelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.view.JasperViewer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the Firebird database named in the shipped WelreLin.ini (.ci/run starts it). */
class RelatorioTest {

    @TempDir
    Path pasta;

    private static Properties lerIni() throws Exception {
        Properties propriedades = new Properties();
        try (FileInputStream fis = new FileInputStream("WelreLin.ini")) {
            propriedades.load(fis);
        }
        return propriedades;
    }

    @BeforeAll
    static void criarExames() throws Exception {
        Properties propriedades = lerIni();
        // The limit of 2 splits only at the first colon, so a path that has its own colon stays
        // whole: "host:C:/db/x.fdb" gives "host" and "C:/db/x.fdb". The port is fixed at 3050.
        String[] partes = propriedades.getProperty("CaminhoBancoJava").split(":", 2);
        try (Connection connection = DriverManager.getConnection("jdbc:firebirdsql://" + partes[0] + ":3050/" + partes[1]
                + "?encoding=WIN1252", propriedades.getProperty("UsuarioBancoJava"), propriedades.getProperty("SenhaBancoJava"))) {
            // RECREATE drops any earlier table, so every run starts with exactly two rows, which
            // the "Exames cadastrados: 2" check depends on.
            connection.createStatement().execute("RECREATE TABLE EXAME_TESTE (NUMEXAME VARCHAR(10), PACIENTE VARCHAR(60))");
            PreparedStatement insert = connection.prepareStatement("INSERT INTO EXAME_TESTE VALUES (?, ?)");
            for (String[] exame : new String[][] {{"1001", "José da Silva"}, {"1002", "Maria Souza"}}) {
                insert.setString(1, exame[0]);
                insert.setString(2, exame[1]);
                insert.executeUpdate();
            }
        }
    }

    private File laudo() throws Exception {
        // Both templates go into the same folder, where the first test later expects
        // SubLaudo.jasper to appear.
        for (String nome : new String[] {"laudo.jrxml", "sublaudo.jrxml"}) {
            Files.copy(getClass().getResourceAsStream("/relatorios/" + nome), pasta.resolve(nome));
        }
        return pasta.resolve("laudo.jrxml").toFile();
    }

    private static String gerar(File jrxml, File pdf, String exibirJasper) {
        // Argument order is exam number, PDF path, template path, viewer flag ("T" shows the
        // viewer, "F" writes the PDF), then the macro and micro texts.
        return ValidarPDFTest.executar(() -> Main.main(new String[] {"1001", pdf.getPath(), jrxml.getPath(), exibirJasper,
                "Macro do laudo", "Micro do laudo"}));
    }

    @Test
    void gerarPdfComDadosDoBancoESubrelatorio() throws Exception {
        File pdf = pasta.resolve("laudo.pdf").toFile();
        gerar(laudo(), pdf, "F");

        String texto;
        try (PDDocument document = PDDocument.load(pdf)) {
            texto = new PDFTextStripper().getText(document);
        }
        // The exam line comes from database row 1001, and the macro and micro lines echo the last
        // two arguments of gerar.
        for (String esperado : new String[] {"Exame 1001: José da Silva", "Macro: Macro do laudo", "Micro: Micro do laudo",
                "Imagens: imagens/", "Exames cadastrados: 2"}) {
            assertTrue(texto.contains(esperado), texto);
        }
        // Maria belongs only to exam 1002, so her absence shows that the query is filtered by the
        // exam number passed in.
        assertFalse(texto.contains("Maria"), texto);
        // The compiled files are named after the reports and written next to the template, not
        // into the working directory.
        assertTrue(pasta.resolve("LaudoPrincipal.jasper").toFile().exists());
        assertTrue(pasta.resolve("SubLaudo.jasper").toFile().exists());
    }

    @Test
    void exibirNoJasperViewerSemGravarPdf() throws Exception {
        File pdf = pasta.resolve("laudo.pdf").toFile();
        gerar(laudo(), pdf, "T");

        List<Frame> janelas = Arrays.stream(Frame.getFrames())
                .filter(janela -> janela instanceof JasperViewer && janela.isShowing())
                .collect(Collectors.toList());
        // Windows are disposed before the assertions so that a failure does not leave them open
        // for later tests.
        janelas.forEach(Frame::dispose);
        assertEquals(1, janelas.size());
        // With flag "T" the report is only shown, so no PDF may be written.
        assertFalse(pdf.exists());
    }

    @Test
    void modeloInexistenteInformaErro() {
        File jrxml = pasta.resolve("nao-existe.jrxml").toFile();
        String saida = gerar(jrxml, pasta.resolve("laudo.pdf").toFile(), "F");
        assertTrue(saida.contains("Erro: O arquivo " + jrxml.getAbsolutePath() + " do modelo não existe."), saida);
    }

    @Test
    void senhaDoBancoVemDoWelreLinIni() throws Exception {
        Properties propriedades = lerIni();
        propriedades.setProperty("SenhaBancoJava", "errada");
        try (Writer ini = Files.newBufferedWriter(pasta.resolve("WelreLin.ini"))) {
            propriedades.store(ini, null);
        }
        File pdf = pasta.resolve("laudo.pdf").toFile();

        // A child process is needed because WelreLin.ini is read relative to the working
        // directory, which can only be set for a new JVM. Here it is the temporary folder holding
        // the copy with the wrong password.
        Process processo = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), Main.class.getName(), "1001", pdf.getPath(), laudo().getPath(), "F", "m", "m")
                .directory(pasta.toFile()).redirectErrorStream(true).start();
        // The merged output is read fully before waitFor, so the child cannot block on a full
        // pipe.
        String saida = new String(processo.getInputStream().readAllBytes());
        processo.waitFor();
        assertTrue(saida.contains("Erro: "), saida);
        assertFalse(pdf.exists());
    }

    @Test
    void compilarRelatorioGravaNoCaminhoExato() throws Exception {
        File jasper = pasta.resolve("compilado.jasper").toFile();
        RelatorioUtils.compilarRelatorio(laudo().getPath(), jasper.getPath());

        // The report name comes from the template. No second copy named LaudoPrincipal.jasper may
        // be written beside it.
        assertEquals("LaudoPrincipal", ((JasperReport) JRLoader.loadObject(jasper)).getName());
        assertFalse(pasta.resolve("LaudoPrincipal.jasper").toFile().exists());
    }
}
