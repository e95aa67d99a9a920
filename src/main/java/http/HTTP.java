/*
 * Contract for request handlers: each turns a NanoHTTPD session into a response.
 */
package http;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

/**
 * 作用：HTTP服务功能
 */
public interface HTTP { 
	public Response process(IHTTPSession session);
}
