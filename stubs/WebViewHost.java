// Stand-in for the WebView's renderer, a host part that isn't rebuilt: a Robolectric shadow of WebView,
// registered in robolectric.properties. loadUrl fetches an http page and then posts
// WebViewClient.onPageFinished to the main looper; "javascript:window.<name>.<method>(document.body.innerHTML);"
// calls that @JavascriptInterface method of the interface registered under <name> with the page's body.
package stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewHost extends ShadowWebView {
	private static final Pattern SCRIPT = Pattern
			.compile("javascript:window\\.(\\w+)\\.(\\w+)\\(document\\.body\\.innerHTML\\);?");
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private String body = "";

	@Implementation
	@Override
	protected void loadUrl(String url) {
		Matcher script = SCRIPT.matcher(url);
		if (script.matches()) {
			call(getJavascriptInterface(script.group(1)), script.group(2));
			return;
		}
		String html = fetch(url);
		Matcher page = BODY.matcher(html);
		String loaded = page.find() ? page.group(1) : html;
		new Handler(Looper.getMainLooper()).post(() -> {
			body = loaded;
			// read the client now: the app sets it after calling loadUrl
			WebViewClient client = getWebViewClient();
			if (client != null)
				client.onPageFinished((WebView) realView, url);
		});
	}

	private void call(Object target, String name) {
		if (target == null)
			return;
		for (Method method : target.getClass().getMethods())
			if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class))
				try {
					method.setAccessible(true);
					method.invoke(target, body);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
	}

	private static String fetch(String url) {
		try {
			URL raw = new URL(url);
			// percent-encode spaces and non-ASCII characters as a browser does, keeping existing escapes
			URI uri = new URI(raw.getProtocol(), raw.getAuthority(), raw.getPath(), raw.getQuery(), null);
			HttpURLConnection connection = (HttpURLConnection) new URL(uri.toASCIIString().replace("%25", "%"))
					.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
					: connection.getErrorStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			return "<html><body>网页无法打开: " + url + " (" + e + ")</body></html>";
		}
	}
}
