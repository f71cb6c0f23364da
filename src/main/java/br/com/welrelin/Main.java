/*
 * Reads the database location and image directory from WelreLin.ini in the working directory,
 * turns the command-line arguments into report parameters, and gathers every .jrxml file in the
 * main template's directory. It then passes all of this to RelatorioJasperService, which compiles
 * the templates if needed and either writes a PDF or opens a viewer. Any exception, including a
 * missing argument, is caught at the end and only printed.
 */
package br.com.welrelin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

public class Main {

    public static void main(String[] args) {
        try {
            File file = new File(args[2]);
            Properties propriedades = new Properties();
            String banco = "";
            String pathImagens = "";

            // If the ini file cannot be read, the message is printed and both values keep their
            // initial values while execution continues.
            try (FileInputStream fis = new FileInputStream("WelreLin.ini")) {
                propriedades.load(fis);

                banco = propriedades.getProperty("CaminhoBancoJava");
                pathImagens = propriedades.getProperty("CaminhoImagensJava");

            } catch (IOException e) {
                System.out.println("Erro ao ler o arquivo de configuração: " + e.getMessage());
            }
            /*
             * args[0] - numero do exame
             * args[1] - caminho do arquivo de saída
             * args[2] - caminho relatório jrxml
             * args[3] - exibirJasper (possível T ou F)
             * args[4] - macro
             * args[5] - micro
             */

            Map<String, Object> params = new HashMap<>();
            params.put("P_NUMEXAME", args[0]);
            params.put("P_PATH_IMAGEM", pathImagens);
            params.put("P_MACRO", args[4]);
            params.put("P_MICRO", args[5]);

            List<File> reports = new ArrayList<>();
            // The list includes the main template itself. If the directory cannot be listed,
            // listFiles returns null and requireNonNull throws, which ends in the outer catch.
            reports.addAll(Arrays.asList(Objects.requireNonNull(file.getParentFile().listFiles((dir, name) -> name.endsWith(".jrxml")))));

            // Only an exact "T" opens the viewer; any other value, including "t", exports a PDF.
            boolean viewJasper = "T".equals(args[3]);

            RelatorioJasperService.compilarRelatorioESubGerarPDFFile(banco, params, file.getAbsolutePath(), reports, args[1], viewJasper);

        } catch (Exception e) {
            System.out.println("Erro: " + e.getMessage());
        }

    }
}
