/*
 * Common entry point for RPC handlers: JSON parameters in, JSON reply out.
 */
package RPC;

import org.json.JSONObject;

public interface RPCCall {
	//path 为UTF8路径字符串,base32编码
	public JSONObject run(String homeURL, JSONObject param);
}
