/*
 * Holds the agent's WebSocket link to the application server. On open it registers the agent's
 * name, address and ports. It then answers each incoming request on a fresh thread and sends the
 * reply over the same socket. Replies can therefore leave in any order, and the echoed id is what
 * pairs each reply with its request. Close and error events are only logged.
 */
package main;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import RPC.RPCCall;

import util.FF;

import websocket.Server;

/**
 * The agent's connection to the application server at homeURL + "/agent". Each request
 * {"action","id","param"} runs on its own thread: toPDF in Headless, any other action in the
 * RPCCall class RPC.<action>; the reply carries the action, the id and the result.
 */
public class WSClient extends WebSocketClient {

    public WSClient(String homeURL) throws URISyntaxException {
        super(new URI(homeURL.replaceFirst("^http", "ws") + "/agent"));
    }

    public void start() {
        connect();
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        // The address is looked up again on every open, so each registration sends the current
        // one.
        MainForm.myIP = Server.getIP();
        send(new JSONObject().put("action", "register").put("name", MainForm.myName).put("IP", MainForm.myIP)
                .put("port", MainForm.port).put("servicePort", MainForm.servicePort).toString());
    }

    @Override
    public void onMessage(final String message) {
        Thread t = new Thread() {
            @Override
            public void run() {
                JSONObject request = new JSONObject(message);
                // A missing action becomes "", so Class.forName gets "RPC." and fails, which gives
                // the failure reply below.
                String action = request.optString("action", "");
                JSONObject param = request.optJSONObject("param", new JSONObject());
                JSONObject result;
                if (action.equals("toPDF")) {
                    result = Headless.toPDF(param);
                } else {
                    RPCCall call = null;
                    try {
                        call = (RPCCall) Class.forName("RPC." + action).getDeclaredConstructor().newInstance();
                    } catch (Exception e) {
                    }
                    // call stays null when the class is missing, is not an RPCCall or cannot be
                    // built, and the reply then reports that the action does not exist.
                    result = call == null ? new JSONObject().put("success", false).put("message", "没有" + action + "这个操作")
                            : call.run(MainForm.homeURL, param);
                }
                // org.json drops a key that is put with a null value, so a request without an id
                // gets a reply with no id key.
                send(new JSONObject().put("action", action).put("id", request.opt("id")).put("result", result).toString());
            }
        };
        t.setName("应用服务器请求");
        t.start();
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        FF.log("与应用服务器的连接已关闭：" + reason);
    }

    @Override
    public void onError(Exception ex) {
        FF.log(FF.exceptionMessage(ex));
    }
}
