/*
 * Answers each HTTP request by naming a class in package http after the path without its leading
 * slash, building it reflectively and letting it produce the response. A path with no usable class
 * gets a JSON 404.
 */
package http;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONObject;

/**
 * The agent's HTTP service: GET /<Name> is answered by the class http.<Name> that implements HTTP.
 */
public class HTTPServer extends NanoHTTPD {

    public HTTPServer(int port) {
        super(port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String name = session.getUri().substring(1);
        HTTP handler;
        try {
            // Any failure here falls to the 404 below: a missing class, one that is not an HTTP,
            // or one without an accessible no-argument constructor. Exceptions thrown later by
            // process are outside this try.
            handler = (HTTP) Class.forName("http." + name).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            String message = new JSONObject().put("success", false).put("message", "没有" + name + "这个服务").toString();
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json", message);
        }
        return handler.process(session);
    }
}
