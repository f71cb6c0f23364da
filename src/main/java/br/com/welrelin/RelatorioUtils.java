/*
 * Compiles a JRXML template to a .jasper file at an explicitly chosen destination path.
 */
package br.com.welrelin;

import net.sf.jasperreports.engine.JasperCompileManager;

public class RelatorioUtils {

    public static void compilarRelatorio(String caminhoJrxml, String caminhoJasper) throws Exception {
        JasperCompileManager.compileReportToFile(caminhoJrxml, caminhoJasper);
    }

}
