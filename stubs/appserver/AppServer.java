/*
 * Stand-in for the application server that commands the agents, for trying the agent on one
 * machine. Start: java -cp target/printAgent.jar appserver.AppServer <port> <folder>
 * On that port: GET or POST / answers a short page; POST /runTask and /increaseBillPrintTimes are
 * printed with their bodies; /files/<name> serves the files of <folder>; /report?... is a page
 * that writes a PDF address into #pdf_url_spreadsheet_innervar a moment after it loads; the
 * WebSocket path /agent accepts agents. Each line typed on stdin, "<action> <json>", goes to the
 * agents as {"action","id","param"}; registrations and replies are printed.
 */
package appserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoWSD;

import org.json.JSONObject;

public class AppServer extends NanoWSD {
    private final File folder;
    private final List<WebSocket> agents = new CopyOnWriteArrayList<WebSocket>();

    public AppServer(int port, File folder) {
        super(port);
        this.folder = folder;
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new WebSocket(handshake) {
            protected void onOpen() {
                agents.add(this);
            }

            protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
                agents.remove(this);
            }

            protected void onMessage(WebSocketFrame message) {
                System.out.println("agent: " + message.getTextPayload());
            }

            protected void onPong(WebSocketFrame pong) {
            }

            protected void onException(IOException exception) {
                agents.remove(this);
            }
        };
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        String uri = session.getUri();
        HashMap<String, String> body = new HashMap<String, String>();
        try {
            session.parseBody(body);
        } catch (Exception e) {
        }
        if (uri.equals("/runTask") || uri.equals("/increaseBillPrintTimes")) {
            System.out.println(uri + "?" + session.getQueryParameterString() + " " + body.get("postData"));
            return newFixedLengthResponse("{\"success\":true}");
        }
        if (uri.startsWith("/files/")) {
            File f = new File(folder, uri.substring(7));
            try {
                return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new FileInputStream(f), f.length());
            } catch (IOException e) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", uri + " not found");
            }
        }
        if (uri.equals("/report")) {
            return newFixedLengthResponse("<html><body>report<script>setTimeout(function () {"
                    + " var e = document.createElement('input'); e.id = 'pdf_url_spreadsheet_innervar';"
                    + " e.value = location.origin + '/files/report.pdf' + location.search;"
                    + " document.body.appendChild(e); }, 500);</script></body></html>");
        }
        return newFixedLengthResponse("<html><body>application server stand-in</body></html>");
    }

    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "."));
        server.start(0);
        System.out.println("application server stand-in on port " + args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        int id = 0;
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            int p = line.indexOf(' ');
            if (line.isEmpty()) {
                continue;
            }
            String request = new JSONObject().put("action", p < 0 ? line : line.substring(0, p)).put("id", ++id)
                    .put("param", new JSONObject(p < 0 ? "{}" : line.substring(p + 1))).toString();
            for (WebSocket agent : server.agents) {
                try {
                    agent.send(request);
                } catch (IOException e) {
                    server.agents.remove(agent);
                }
            }
            System.out.println("sent: " + request);
        }
    }
}
