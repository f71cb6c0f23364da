/*
 * Checks from the command line that a PDF's extracted text contains a given exam number and
 * patient name, printing a status message. main checks the argument count, decodes the name, then
 * passes file, number and name on; the comparison loads the PDF with PDFBox, closes it once text
 * is read, and reports success or which value failed.
 */
package br.com.welrelin;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.text.PDFTextStripper;

public class ValidarPDF {
	public static void main(String[] args) {
		
		if(args.length < 3) {
			System.out.println("Deve ser repassado 3 parâmetros: Caminho do PDF, número do exame e o nome do paciente");
			return;
		}
		
		try {
			System.out.println(args[2]);
			// The name arrives URL-encoded, so percent escapes are read as ISO-8859-1 bytes and
			// '+' becomes a space.
			String nomePaciente = URLDecoder.decode(args[2], "ISO-8859-1");
			System.out.println(nomePaciente);
			compararDadoPDFComExame(new File(args[0]), args[1], nomePaciente);
		} catch (IOException e) {
			System.out
					.println("Erro 500: Erro ao ler o arquivo.\n"
							+ e.getMessage());
		}
	}

	private static void compararDadoPDFComExame(File pdf, String numeroExame, String nomePaciente) throws IOException {
		boolean valido =  false;
		PDDocument document = PDDocument.load(pdf);
		AccessPermission access = document.getCurrentAccessPermission();
		String pdfFileInText = null;
		// When extraction is not permitted, pdfFileInText stays null.
		if (access.canExtractContent()) {
			PDFTextStripper tStripper = new PDFTextStripper();	
			try {
				pdfFileInText = tStripper.getText(document);
			} finally {
				document.close();
			}
			// Plain substring checks, so number "12" also matches text containing "123".
			if(pdfFileInText.contains(nomePaciente) && pdfFileInText.contains(numeroExame)){
				System.out.println("Sucesso 200: Ok");
				return;
			}
		} else {
			document.close();
			System.out.println("O arquivo PDF do exame " + numeroExame
					+ " está encriptado.");
		}
		if (!valido) {
			String msg = "Erro 500:O número do exame " + numeroExame
					+ " está inconsistente com o PDF do exame.";
			// The number-mismatch message is the default; the name is blamed only when extracted
			// text contains the number but not the name.
			if(pdfFileInText != null  && pdfFileInText.contains(numeroExame)){
				msg = "Erro 500:O nome do paciente informado ("+nomePaciente+") está inconsistente com o PDF do exame.";
			}
			
			System.out
					.println(msg);
		}
	}
}
