/*
 * Tests ValidarPDF.main using one-page PDFs built with PDFBox that hold an exam number and a
 * patient name. A flag on the builder encrypts the file so that content extraction is forbidden.
 * Each case passes the PDF path, the exam number and a URL-encoded name, then checks the printed
 * message. executar, also used by RelatorioTest, swaps System.out for a UTF-8 capture stream and
 * restores it afterwards.
 */
package br.com.welrelin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidarPDFTest {

    @TempDir
    Path pasta;

    /** Runs the command as a user does and returns what it prints. */
    static String executar(Runnable comando) {
        PrintStream original = System.out;
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        // UTF-8 is used both for writing and for reading back, so accented text such as "José" and
        // "número" survives the capture.
        System.setOut(new PrintStream(saida, true, StandardCharsets.UTF_8));
        try {
            comando.run();
        } finally {
            // Restoring in finally keeps later tests printing to the real console even if the
            // command throws.
            System.setOut(original);
        }
        return saida.toString(StandardCharsets.UTF_8);
    }

    private File laudo(boolean bloqueiaExtracao) throws Exception {
        File pdf = pasta.resolve("laudo.pdf").toFile();
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream conteudo = new PDPageContentStream(document, page)) {
                conteudo.beginText();
                conteudo.setFont(PDType1Font.HELVETICA, 12);
                conteudo.newLineAtOffset(50, 700);
                conteudo.showText("Exame 1001 - Paciente: José da Silva");
                conteudo.endText();
            }
            if (bloqueiaExtracao) {
                AccessPermission permissoes = new AccessPermission();
                permissoes.setCanExtractContent(false);
                // The user password is empty, so the file opens without one, but the owner
                // permissions forbid extraction, using a 128-bit key.
                StandardProtectionPolicy politica = new StandardProtectionPolicy("dono", "", permissoes);
                politica.setEncryptionKeyLength(128);
                document.protect(politica);
            }
            document.save(pdf);
        }
        return pdf;
    }

    private static String validar(String... args) {
        return executar(() -> ValidarPDF.main(args));
    }

    @Test
    void nomeCodificadoENumeroNoPdfDaoSucesso() throws Exception {
        // The name is form-encoded: "+" stands for a space, as "Maria+Souza" shows in the next
        // test where it is reported as "Maria Souza".
        String saida = validar(laudo(false).getPath(), "1001", "Jos%E9+da+Silva");
        assertTrue(saida.contains("Sucesso 200: Ok"), saida);
    }

    @Test
    void errosDeValidacao() throws Exception {
        String pdf = laudo(false).getPath();

        String saida = validar(pdf, "1001", "Maria+Souza");
        assertTrue(saida.contains("Erro 500:O nome do paciente informado (Maria Souza) está inconsistente"), saida);

        saida = validar(pdf, "2002", "Jos%E9+da+Silva");
        assertTrue(saida.contains("Erro 500:O número do exame 2002 está inconsistente"), saida);

        // Only two of the three required arguments are passed.
        saida = validar(pdf, "1001");
        assertTrue(saida.contains("Deve ser repassado 3 parâmetros"), saida);

        saida = validar(pasta.resolve("nao-existe.pdf").toString(), "1001", "Jos%E9+da+Silva");
        assertTrue(saida.contains("Erro 500: Erro ao ler o arquivo."), saida);

        // With extraction blocked, the encryption message is printed and the number check still
        // fails for an exam that is really in the file.
        saida = validar(laudo(true).getPath(), "1001", "Jos%E9+da+Silva");
        assertTrue(saida.contains("O arquivo PDF do exame 1001 está encriptado."), saida);
        assertTrue(saida.contains("Erro 500:O número do exame 1001 está inconsistente"), saida);
    }
}
