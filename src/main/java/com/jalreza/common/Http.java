/*
 * Builds the service endpoint URLs, encodes query strings, caches a user agent and runs blocking
 * GET and POST requests that have a time limit. getHttp and getHttpPost each start a new thread
 * running an HttpRunnable, wait for it with join for the timeout, then read whatever response the
 * worker has stored by then. The static TEST flag switches each endpoint getter between the test
 * and live hosts. getUA keeps its first result in a static field, so that value is used for the
 * rest of the process.
 */
package com.jalreza.common;

import android.content.Context;
import android.util.AndroidRuntimeException;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * HTTP 通信層
 */
public class Http {

	/**
	 * The getters below write these host prefixes out as literals and do not build on these
	 * constants, so changing a constant does not move any endpoint.
	 */
	public static final String ADSTIR_DOMAIN = "https://api.ad-stir.com/";
	public static final String ADSTIR_TEST_DOMAIN = "https://test.ad-stir.com/sdk/";

	private Http() {

	}

	/**
	 * テストのときのみtrue
	 */
	public static boolean TEST = false;

	/**
	 * ADSTIRレポートAPI
	 * @return
	 */
	public static final String ADSTIR_REPORT() {
		// TEST is read on every call, so setting it switches every later lookup at once.
		if(TEST) {
			return "https://test.ad-stir.com/sdk/report/";
		} else {
			return "https://api.ad-stir.com/report/";
		}
	}

	/**
	 * ADSTIRレポートAPISDKConfig
	 * @return
	 */
	public static final String ADSTIR_SDKCONFIG() {
		if(TEST) {
			return "https://test.ad-stir.com/sdk/sc/";
		} else {
			return "https://api.ad-stir.com/sc/";
		}
	}

	/**
	 * ADSTIR INTER API
	 * @return
	 */
	public static final String ADSTIR_INTER() {
		if(TEST) {
			return "https://test.ad-stir.com/sdk/inter/";
		} else {
			return "https://api.ad-stir.com/inter/";
		}
	}

    ///////////// 共通処理 ///////////////////
    /**
     * URLエンコード
     *
     * @param str
     * @return
     */
    public static String encodeURIComponent(String str) {
        String result = null;
        try {
            // URLEncoder gives form encoding, and the replacements turn it into encodeURIComponent
            // style: "a b(c)" encodes to "a+b%28c%29" and ends as "a%20b(c)". A literal "+" in the
            // input was already turned into %2B, so the "+" replacement only touches encoded
            // spaces.
            result = URLEncoder.encode(str, "UTF-8")
                    .replaceAll("\\%28", "(").replaceAll("\\%29", ")")
                    .replaceAll("\\+", "%20").replaceAll("\\%27", "'")
                    .replaceAll("\\%21", "!").replaceAll("\\%7E", "~");

        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this path, which returns the
            // input unencoded, is not expected to run.
            result = str;
        }

        return result;
    }

	/**
	 * URLにクエリパラメータを付加する
	 * @param url
	 * @param params
	 * @return
	 */
    public static String makeURL(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder();

		boolean flg = true;
		if(url.contains("?")) {
			flg = false;
		}
        sb.append(url);

        for (Map.Entry<String, String> i : params.entrySet()) {
            if(flg) {
                sb.append("?");
                flg = false;
            } else {
                sb.append("&");
            }
            sb.append(encodeURIComponent(i.getKey()));
            sb.append("=");
            sb.append(encodeURIComponent(i.getValue()));
        }

        return sb.toString();
    }

	/**
	 * UAを取得する。
	 * メインスレッドで呼ばないとだめだよ
	 * @param cxt
	 * @return
	 */
	private static String uaString = null;
	/**
	 * The first call creates a throwaway WebView just to read its default user agent, so it must
	 * run on the main thread as the comment above says. Every later call returns the cached
	 * string.
	 */
	public static String getUA(final Context cxt) {
		if(uaString == null) {
			String userAgent = "";
			try {
				WebView wv = new WebView(cxt);
				userAgent = wv.getSettings().getUserAgentString();
			} catch (AndroidRuntimeException e) {
				Log.e(e);
			}

			// Fallback for when the WebView failed or gave nothing: the leading Dalvik/<version>
			// token of http.agent is replaced with Mozilla/5.0, and the rest of the string is
			// kept.
			if (null == userAgent || userAgent.length() == 0) {
				// 例外でUA取ってきたらなんかこんな文字列がはいってる
				// Dalvik/2.1.0 (Linux; U; Android 4.5.2; Nexus S Build/OPL12)
				userAgent = System.getProperty("http.agent");

				// UA偽装
				final String pattern = "^Dalvik\\/[0-9|\\.]+";
				userAgent = Pattern.compile(pattern)
						.matcher(userAgent).replaceFirst("Mozilla/5.0");
			}
			uaString = userAgent;
		}
		return uaString;
	}

	/**
	 * Does one request per instance. The constructor that is called decides GET or POST, and the
	 * body text is left in a field for the thread that started it to read.
	 */
	private static class HttpRunnable implements Runnable {

		private final String url;
		private final int timeoutSecond;
		private final String ua;
		private final boolean post;
		private final String data;

		public HttpRunnable(final String url, final int timeoutSecond, final String ua) {
			this.url = url;
			this.timeoutSecond = timeoutSecond;
			this.ua = ua;
			this.post = false;
			this.data = null;
		}

		/**
		 * Passing a data argument always makes a POST, even if data is null.
		 */
		public HttpRunnable(final String url, final int timeoutSecond, final String ua, final String data) {
			this.url = url;
			this.timeoutSecond = timeoutSecond;
			this.ua = ua;
			this.post = true;
			this.data = data;
		}

		/**
		 * Stays null until run finishes reading a full body. A caller that reads it before the
		 * worker is done gets null.
		 */
		private String response;
		@Override
		public void run() {
			// A local variable collects the body so the field is set only once, at the very end.
			String response = null;

			BufferedReader br = null;
			try {
				// HttpConnectionを確立
				URLConnection connection = new URL(url).openConnection();
				// The seconds apply separately to connect and to read: 5 gives 5000 ms for each,
				// so one request can run past a single join wait. 0 means no limit.
				connection.setConnectTimeout(timeoutSecond * 1000); // 接続のタイムアウト
				connection.setReadTimeout(timeoutSecond * 1000); // データ読み込みのタイムアウト

				// A connection that is not HTTP skips the User-Agent and POST setup and is read
				// directly.
				if(connection instanceof HttpURLConnection) {
					HttpURLConnection httpConnection = (HttpURLConnection)connection;

					if(this.ua != null) {
						httpConnection.setRequestProperty("User-Agent", ua);
					}

					// The body is sent as it is, so the caller must already have form-encoded
					// data. The writer uses the platform default charset.
					if(post) {
						httpConnection.setRequestMethod("POST");
						httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				        OutputStream os = null;
				        OutputStreamWriter osw = null;

				        try {
				            os = httpConnection.getOutputStream();
				            osw = new OutputStreamWriter(os);

				            osw.write(data);

				            // Closing the writer flushes the body before getInputStream asks for
				            // the response.
				            osw.close();
				            os.close();
				        } catch (IOException e) {
				            if (null != osw) {
				                try {
				                    osw.close();
				                } catch (IOException ignored) {
				                }
				            }
				            if (null != os) {
				                try {
				                    os.close();
				                } catch (IOException ignored) {
				                }
				            }
				            httpConnection.disconnect();
				            throw e;
				        }
					}
				}

				// レスポンスボディを文字列に変換
				br = new BufferedReader(new InputStreamReader(connection
						.getInputStream(), "UTF-8"));
				StringBuffer buf = new StringBuffer();
				String line = null;
				// readLine drops each line terminator and "\n" is appended again, so CRLF becomes
				// "\n" and a body that is not empty always ends in a newline.
				while ((line = br.readLine()) != null) {
					buf.append(line).append("\n");
				}
				response = buf.toString();
			} catch (Exception e) {
				Log.d("No Ads found");
			} finally {
				if (null != br) {
					// リソースリーク対策
					try {
						br.close();
					} catch (IOException e) {
					}
				}
			}
			this.response = response;
		}

		public String getResponse() {
			return response;
		}

	}

	/**
	 * タイムアウトを秒で指定してGETする
	 *
	 * @param url
	 * @param timeoutSecond
	 * @return timeout -> null
	 */
	public static String getHttp(final String url, final int timeoutSecond, final String ua) {
		// If the worker has not finished by the deadline, this returns null while the thread keeps
		// running in the background. A timeoutSecond of 0 makes join wait with no limit.
		String result = null;
		try {
			HttpRunnable http = new HttpRunnable(url, timeoutSecond, ua);
			Thread t = new Thread(http);
			t.start();
			t.join(timeoutSecond * 1000);
			result = http.getResponse();
		} catch (InterruptedException e) {
			result = null;
		}
		return result;
	}

	/**
	 *
	 * @param url url
	 * @param timeoutSecond timeout second
	 * @param ua ua
	 * @param data post data
	 * @return response string
	 */
	public static String getHttpPost(final String url, final int timeoutSecond, final String ua, final String data) {
		// Same flow as getHttp, but the runnable sends data as an urlencoded POST.
		String result = null;
		try {
			HttpRunnable http = new HttpRunnable(url, timeoutSecond, ua, data);
			Thread t = new Thread(http);
			t.start();
			t.join(timeoutSecond * 1000);
			result = http.getResponse();
		} catch (InterruptedException e) {
			result = null;
		}
		return result;
	}

}
