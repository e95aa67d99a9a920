/*
 * Renders a page in a Chrome browser driven through jvppeteer and reads back a PDF link that the
 * page publishes. toPDF appends the access token and the Base32-encoded page and print settings to
 * the URL, then launches Chrome or connects to a running instance. It opens the page and polls an
 * element with a fixed id until that element holds a value or the timeout passes. The browser is
 * closed on every exit path, and the result is a JSON object holding success and either url or
 * message.
 */
package main;

import com.ruiyun.jvppeteer.core.Puppeteer;
import com.ruiyun.jvppeteer.core.browser.Browser;
import com.ruiyun.jvppeteer.core.page.ElementHandle;
import com.ruiyun.jvppeteer.core.page.Page;
import com.ruiyun.jvppeteer.options.LaunchOptions;
import com.ruiyun.jvppeteer.options.LaunchOptionsBuilder;

import java.util.ArrayList;

import org.json.JSONObject;

import util.Base32Coder;
import util.FF;

public class Headless {
	// JSON传递参数
	public static JSONObject toPDF(JSONObject param) {
		// Missing keys fall back to defaults: headless false, a 60-second timeout, and empty
		// strings for the rest.
		String url = param.optString("url", "");
		String token = param.optString("token", "");
		boolean headless = param.optBoolean("headless", false);
		int timeout = param.optInt("timeout", 60);
		String pageConfig = param.optString("pageConfig", "");
		String printOption = param.optString("printOption", "");
		param.optString("agentIP", "");
		return toPDF(url, token, headless, timeout, pageConfig, printOption);
	}

	public static JSONObject toPDF(String url, String token, boolean headless, int timeout, String pageConfig, String printOption) {
		JSONObject ret = new JSONObject("{success:true}");
		FF.log("CHROME_PATH=" + MainForm.chromePath);
		url += "&innerAccessToken=" + token + "&pdfPageConfig=" + Base32Coder.encode(pageConfig) + "&printOption=" + Base32Coder.encode(printOption);
		FF.log(url);
		ArrayList<String> argList = new ArrayList<String>();
		LaunchOptions options = new LaunchOptionsBuilder().withArgs(argList).withHeadless(headless).withExecutablePath(MainForm.chromePath)
				.build();
		argList.add("--no-sandbox");
		argList.add("--disable-setuid-sandbox");
		Browser browser = null;
		try {
			// A chromePath starting with ws, in any case, is treated as an endpoint to connect to
			// rather than an executable to launch.
			if (MainForm.chromePath.toLowerCase().startsWith("ws")) {
				browser = Puppeteer.connect(MainForm.chromePath, null, null);
			}
			else {
				browser = Puppeteer.launch(options);
			}
			Page page = browser.newPage();
			// URLs not starting with http are resolved against MainForm.homeURL; for example,
			// report?id=1 becomes homeURL followed by /report?id=1.
			if (!url.toLowerCase().startsWith("http")) {
				String home = MainForm.homeURL;
				if (!url.startsWith("/")) {
					url = "/" + url;
				}
				url = home + url;
			}
			page.goTo(url);
			int delayOnce = 100;
			int tryCount = 0;
			String url_pdf = "";
			// With timeout 60 and 100 ms per poll, maxC is 600. A timeout of 0 skips polling and
			// returns an empty url while success stays true.
			int maxC = timeout * 1000 / delayOnce;
			ElementHandle e;
			while (++tryCount <= maxC) {
				e = page.$("#pdf_url_spreadsheet_innervar");
				if (e != null) {
					Object v = e.getProperty("value");
					if (v != null) {
						url_pdf = v.toString();
						// The JSHandle: marker is removed from the string form so that only the
						// value is kept.
						url_pdf = FF.replaceAll(url_pdf, "JSHandle:", "");
						break;
					}
				}
				FF.sleep(delayOnce);
			}
			ret.put("url", url_pdf);
			return ret;
		}
		catch (Exception e) {
			FF.log(FF.exceptionMessage(e));
			ret.put("success", false);
			ret.put("message", FF.exceptionMessage(e));
			return ret;
		}
		finally {
			FF.sleep(100);
			if (browser != null) {
				browser.close();
			}
			FF.log("关闭无头浏览器");
		}
	}

}
