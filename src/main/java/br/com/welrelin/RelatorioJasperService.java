/*
 * Compiles JasperReports templates on demand and fills the main compiled report against a Firebird
 * database. The report is then either exported to a PDF file or shown in JasperViewer. Control
 * runs from compilarRelatorioESubGerarPDFFile to compilarRelatorioEGerar, then to generateReport,
 * which opens a connection per call through getConnection and always releases it with
 * closeConnection. Compilation is skipped whenever the .jasper file located by getJasperFile
 * already exists.
 */
package br.com.welrelin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.view.JasperViewer;

import org.jetbrains.annotations.NotNull;

class RelatorioJasperService {

    /**
     * Returns null when filling or exporting fails, because generateReport catches those errors.
     */
    public static File compilarRelatorioEGerar(String banco, Map parameters, String caminhoJRXML, String output, boolean viewJasper) throws Exception {
        return generateReport(banco, parameters, caminhoJRXML, output, viewJasper);
    }

    static File compilarRelatorioESubGerarPDFFile(String banco, Map parameters, String caminhoJRXML, List<File> subReports,
                                                      String output, boolean viewJasper) throws Exception {
        File jrxml = new File(caminhoJRXML);
        File jasper = getJasperFile(jrxml);

        // Because Main's list includes the main template, compiling here creates its .jasper, so
        // generateReport's own existence check then succeeds and skips rescanning the directory.
        if (!jasper.exists()) {
            compileSubReports(subReports);
        }

        return compilarRelatorioEGerar(banco, parameters, caminhoJRXML, output, viewJasper);
    }

    private static Connection getConnection(String banco) throws SQLException, IOException {
        // The limit of 2 splits only at the first colon. For example, "srv:C:/dados/x.fdb" gives
        // host "srv" and path "C:/dados/x.fdb", so a drive-letter colon stays in the path.
        String[] partes = banco.split(":", 2);
        // User and password come from WelreLin.ini in the working directory, as in Main.
        Properties propriedades = new Properties();
        // The ini file is read again on every connection, and an IOException here propagates to
        // the caller because there is no catch.
        try (FileInputStream fis = new FileInputStream("WelreLin.ini")) {
            propriedades.load(fis);
        }

        return DriverManager.getConnection(
                "jdbc:firebirdsql://" + partes[0] + ":3050/" + partes[1] +
                        "?encoding=WIN1252&defaultResultSetHoldable=True",
                propriedades.getProperty("UsuarioBancoJava"), propriedades.getProperty("SenhaBancoJava"));

    }

    private static File generateReport(String banco, Map parameters, String caminhoJRXML, String output, boolean viewJasper) throws Exception {
        File reportFile = null;
        // SUBREPORT_DIR lets template expressions locate subreports in the main template's
        // directory. It is written into the caller's map, so that map must be mutable.
        parameters.put("SUBREPORT_DIR", new File(caminhoJRXML).getParent() + "/");

        File jrxml = new File(caminhoJRXML);
        File jasper = getJasperFile(jrxml);
        File[] subReports = new File[0];

        if (!jasper.exists()) {
            File dirCaminho = jrxml.getParentFile();
            if (dirCaminho.isDirectory()) {
                subReports = dirCaminho.listFiles((dir, name) -> name.endsWith(".jrxml"));
            }

            if (!jrxml.exists()) {
                // This existence check runs only when the .jasper file is absent, so a compiled
                // report can still be filled after its source is gone.
                throw new Exception("O arquivo " + jrxml.getAbsolutePath() + " do modelo não existe.");
            }

            /* Compile the subreports */
            compileSubReports(Arrays.asList(Objects.requireNonNull(subReports)));
        }

        // The connection is opened outside the try, so a connection failure propagates to the
        // caller instead of returning null.
        Connection connection = getConnection(banco);
        try {
            reportFile = new File(output);
            JasperPrint print = JasperFillManager.fillReport(jasper.getAbsolutePath(), parameters, connection);

            if (!viewJasper) {
                JRPdfExporter exporter = new JRPdfExporter();
                exporter.setExporterInput(new SimpleExporterInput(print));
                exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(reportFile));
                exporter.exportReport();
            } else {
                // Passing false means closing the viewer window does not exit the JVM. In this
                // branch no file is written, yet the File object is still returned.
                JasperViewer.viewReport(print, false);
            }

        } catch (Exception e) {
            System.out.println("Erro ao gerar report: " + e.getMessage());
            e.printStackTrace();
            reportFile = null;
        } finally {
            closeConnection(connection);
        }

        return reportFile;
    }

    private static void compileSubReports(List<File> subReports) {
        // Each file is compiled independently, and a failure is only printed, so one broken
        // subreport does not stop the others. Each .jasper file is written beside its source.
        for (File subFile : subReports) {
            try {
                JasperCompileManager.compileReportToFile(subFile.getAbsolutePath());
            } catch (Exception e) {
                System.out.println("Problema na compilação do arquivo - " + subFile.getAbsolutePath() + "\n " + e.getMessage());
            }
        }
    }

    private static void closeConnection(Connection connection) {
        try {
            // A null connection is accepted, and close errors are printed rather than rethrown.
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    private List<JRParameter> getParametrosDoRelatorioIsForPrompting(String caminhoJRXML, boolean isForPrompting) throws Exception {
        // The template is compiled in memory without writing a file, and only parameters whose
        // isForPrompting equals the flag are kept.
        JasperReport report = JasperCompileManager.compileReport(caminhoJRXML);
        return Arrays.stream(report.getParameters())
                .filter(param -> param.isForPrompting() == isForPrompting)
                .collect(Collectors.toList());
    }

    /**
     * The result is named after the report name inside the design, matching where
     * compileReportToFile writes it. For example, "laudo.jrxml" whose design is named "Laudo" maps
     * to parent/Laudo.jasper. If the design cannot be loaded, the file name without its extension
     * is used instead.
     */
    @NotNull
    private static File getJasperFile(@NotNull File jrxmlFile) {
        String name = jrxmlFile.getName().replace(".jrxml", "").replace(".jasper", "");

        try {
            JasperDesign jasperDesign = JRXmlLoader.load(jrxmlFile.getAbsolutePath().replace(".jasper", ".jrxml"));
            name = jasperDesign.getName();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        return new File(String.format("%s/%s.jasper", jrxmlFile.getParent(), name));
    }
}
