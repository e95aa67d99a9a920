package http;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.response.Response;

/**
 * 作用：HTTP服务功能
 */
public interface HTTP { 
	public Response process(IHTTPSession session);
}
