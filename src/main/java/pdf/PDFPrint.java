/*
 * Downloads a PDF, prints it through Java printing with PDFBox supplying the pages, and reports
 * the outcome to the WebSocket client as a pdfPrint message. Any exception clears the success flag
 * and adds its message to the reply.
 */
package pdf;

import java.awt.print.PrinterJob;
import java.io.InputStream;
import java.net.URL;

import javax.print.PrintService;

import main.MainForm;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.java_websocket.WebSocket;
import org.json.JSONObject;

import util.FF;
import util.Tools;

public class PDFPrint {
    /**
     * Prints the PDF at param "url" (a relative address is joined to MainForm.homeURL) on the
     * printer that printOption names, and answers the client whether it worked.
     */
    public static void print(WebSocket conn, JSONObject param, String password) {
        JSONObject ret = new JSONObject().put("action", "pdfPrint").put("success", true);
        String url = param.optString("url", "");
        if (!url.toLowerCase().startsWith("http")) {
            url = MainForm.homeURL + (url.startsWith("/") ? "" : "/") + url;
        }
        JSONObject printOption = param.optJSONObject("printOption", new JSONObject());
        // try-with-resources closes the stream and the document before the reply is sent, whether
        // or not printing failed.
        try (InputStream is = new URL(url).openStream(); PDDocument doc = PDDocument.load(is, password)) {
            PrinterJob pj = PrinterJob.getPrinterJob();
            pj.setPageable(new PDFPageable(doc));
            PrintService[] services = PrinterJob.lookupPrintServices();
            // An empty or unknown deviceName falls back to the default printer and then to the
            // first one found.
            pj.setPrintService(Tools.findPrintService(services, printOption.optString("deviceName", "")));
            pj.print(Tools.createHashPrintRequestAttributeSet(printOption, printOption.optString("sheetName", ""),
                    doc.getNumberOfPages()));
        } catch (Exception e) {
            FF.log(FF.exceptionMessage(e));
            ret.put("success", false).put("message", FF.exceptionMessage(e));
        }
        conn.send(ret.toString());
    }
}
