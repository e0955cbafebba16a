/*
 * Keeps a reading-site login session in static fields and in one private SharedPreferences file,
 * and scrapes the site's HTML pages over HttpURLConnection. Login needs a fixed order:
 * visitIndexPage collects cookies and finds loginUrl, visitLoginPage sends those cookies, adds
 * more and finds postLoginUrl in the form's action, then login posts the credentials and on a 302
 * merges the returned cookies into mCookies. Every later request sends getCookies(), which prefers
 * a saved cookieString over the collected map, so setUserCookie and saveLoginUser persist a
 * session and init restores it at startup. The chapter, purchase and monthly-plan methods match
 * fixed text markers on the returned pages and turn them into strings or int codes.
 */
package com.ixlelin.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class UserConfig {
	
    /**
     * The keys below live in the CONFIG_FILE_NAME file; every read and write in this class opens
     * that one file in private mode.
     */
    public static final String USER_NAME_KEY = "user_name";
    public static final String USER_PASSWORD = "user_pass";
    public static final String USER_COOKIE = "user_cookie";
    public static final String USER_LOGINURL = "user_loginurl";
    public static final String CONFIG_FILE_NAME = "book_config";
    public static final String VERSION_CODE = "version_code";
    
    /**
     * Form action URL found by visitLoginPage; login builds its POST URL on it, and String.valueOf
     * turns a null here into the text "null", so visitLoginPage must run before login.
     */
    public static String postLoginUrl = null;
    /**
     * Set by visitIndexPage, fetched by visitLoginPage and sent as Referer by login; it is never
     * written to preferences.
     */
    public static String loginUrl = null;
    /**
     * Appended as the cm query value to the index, chapter and monthly-plan URLs.
     */
    private static String qudaohao = "YOUR_CHANNEL_ID";
    /**
     * Cookie name/value pairs parsed from Set-Cookie headers; a repeated name keeps its last
     * value, and getCookies reads this map only while cookieString is empty.
     */
    private static HashMap<String, String> mCookies = new HashMap<String, String>();
    private static HttpClient mHttpClient;
    public static String userName;
    public static String userPassword;
    /**
     * Complete Cookie header text; when non-empty it overrides mCookies in getCookies.
     */
    public static String cookieString = null;
    private static String mDeviceId = null;
    /**
     * -1 means not yet looked up or the lookup failed, so a failed lookup is retried on the next
     * call.
     */
    private static int mVersionCode = -1;
    /**
     * Reset at the start of every getChapter call, so it describes only the most recent chapter
     * fetch.
     */
    public static boolean isChapterToBuy = false;//章节是否需要购买
    
    /**
     * Loads the persisted session into the static fields; missing keys load as "" rather than
     * null, and an empty cookieString makes getCookies fall back to mCookies.
     */
    public static void init(Context context) {
    	postLoginUrl = getPostLoginUrl(context);
    	cookieString = getUserCookie(context);
    	userName = getUserName(context);
    	userPassword = getUserPw(context);
    }
    
    public static String getUserName(Context context) {
    	return getStringPreference(USER_NAME_KEY, "", context);
    }
    
    public static String getUserPw(Context context) {
    	return getStringPreference(USER_PASSWORD, "", context);
    }
    
    public static String getUserCookie(Context context) {
    	return getStringPreference(USER_COOKIE, "", context);
    }
    
    public static String getPostLoginUrl(Context context) {
    	return getStringPreference(USER_LOGINURL, "", context);
    }
    
    /**
     * Clearing cookieString first makes getCookies build the header from mCookies instead of
     * returning the old saved text; e.g. {a=1, b=2} is saved as "a=1;b=2;" in HashMap order.
     */
    public static void setUserCookie(Context context) {
    	cookieString = null;
    	cookieString = getCookies();
    	saveStringPreference(USER_COOKIE, cookieString, context);
    }
    
    /**
     * Writes postLoginUrl as it stands, null included.
     */
    public static void setPostLoginUrl(Context context) {
    	saveStringPreference(USER_LOGINURL, postLoginUrl, context);
    }
    
    /*
     * 获得保存的版本号
     */
    public static int getSavedVersionCode(Context context) {
    	// Returns -1 when no version code was ever saved.
    	return getIntPreference(VERSION_CODE, -1, context);
    }
    
    /*
     * 保存版本号
     */
    public static void saveVersionCode(int code, Context context) {
    	saveIntPreference(VERSION_CODE, code, context);
    }
    
	/**
	 * Every field comes from the stored keys with "" for a missing key: userId is filled from the
	 * USER_PASSWORD entry and screenName from the USER_COOKIE entry.
	 */
	public static UserInfo getUserInfo(Context context){
		SharedPreferences srfPreferences = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		UserInfo userInfo = new UserInfo();
		userInfo.setUserId(srfPreferences.getString(USER_PASSWORD,""));
		userInfo.setUserName(srfPreferences.getString(USER_NAME_KEY,""));
		userInfo.setScreenName(srfPreferences.getString(USER_COOKIE, ""));
		return userInfo;
	}
	
	/**
	 * Writes the current cookieString and postLoginUrl along with the credentials in one commit,
	 * so a cookie built by setUserCookie must already be set for this call to store it.
	 */
	public static void saveLoginUser(Context context, String userName, String userpass){
		UserConfig.userName = userName;
		UserConfig.userPassword = userpass;
		SharedPreferences srfPreferences = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		Editor srfEditor = srfPreferences.edit();
		srfEditor.putString(USER_NAME_KEY, userName);
		srfEditor.putString(USER_PASSWORD, userpass);
		srfEditor.putString(USER_COOKIE, cookieString);
		srfEditor.putString(USER_LOGINURL, postLoginUrl);
		srfEditor.commit();
	}
	
	/**
	 * Clearing both cookie sources makes getCookies return "" until new Set-Cookie headers arrive;
	 * USER_LOGINURL stays in preferences and postLoginUrl stays in memory.
	 */
	public static void removeLoginUser(Context context){
		UserConfig.cookieString = null;
		mCookies.clear();
		UserConfig.userName = null;
		UserConfig.userPassword = null;
		
		SharedPreferences srfPreferences = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		Editor srfEditor = srfPreferences.edit();
		srfEditor.remove(USER_NAME_KEY);
		srfEditor.remove(USER_PASSWORD);
		srfEditor.remove(USER_COOKIE);
		srfEditor.commit();
	}

    /**
     * Only a non-null id is cached, so a null result makes the next call query TelephonyManager
     * again.
     */
    public static String getDeviceId(Context context) {
    	if (mDeviceId != null) {
    		return mDeviceId;
    	}
    	TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    	mDeviceId = tm.getDeviceId(); 
    	return mDeviceId;
    }
    
    /**
     * Any exception leaves -1, which is also the not-cached marker, so the lookup runs again next
     * time.
     */
    public static int getCurrentVersionCode(Context context) {
    	if (mVersionCode != -1) {
    		return mVersionCode;
    	}
    	Context cx = context.getApplicationContext();
    	try {
    		PackageManager pm = cx.getPackageManager();
        	String pkn = cx.getPackageName();
			PackageInfo pi = pm.getPackageInfo(pkn, 0);
			mVersionCode = pi.versionCode;
		} catch (Exception e) {
		}
			
    	return mVersionCode;
    }
    
    /**
     * Not cached; returns "" when the package lookup fails.
     */
    public static String getCurrentVersionName(Context context) {
    	Context cx = context.getApplicationContext();
    	String versionName = "";
    	try {
    		PackageManager pm = cx.getPackageManager();
        	String pkn = cx.getPackageName();
			PackageInfo pi = pm.getPackageInfo(pkn, 0);
			versionName = pi.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
    	
    	return versionName;
    }
    
    /**
     * commit writes synchronously and blocks the caller until the file is written; the other
     * helpers below use the same file.
     */
    public static void saveIntPreference(String keyName,int value, Context context){
		SharedPreferences srfPreferences = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		Editor srfEditor = srfPreferences.edit();
		srfEditor.putInt(keyName, value);
		srfEditor.commit();
	}
	
	public static int getIntPreference(String keyName,int defaulValue, Context context){
		SharedPreferences srfPreferences = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		return srfPreferences.getInt(keyName,defaulValue);
	}
	
	public static boolean getBooleanPreference(String keyName,boolean defaulValue, Context context){
		SharedPreferences srfPreferences = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		return srfPreferences.getBoolean(keyName,defaulValue);
	}
	
	private static void saveStringPreference(String keyName,String value, Context context){
		SharedPreferences srfPreferences = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		Editor srfEditor = srfPreferences.edit();
		srfEditor.putString(keyName, value);
		srfEditor.commit();
	}
	
	public static String getStringPreference(String keyName,String defaulValue, Context context){
		SharedPreferences srfPreferences = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		return srfPreferences.getString(keyName,defaulValue);
	}
	
	/**
	 * Stores SetupInfo's current static day/night mode and text size under its keys;
	 * getIntPreference reads them back.
	 */
	public static void saveReadPreference(Context context){
		SharedPreferences srfPreferences = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		Editor srfEditor = srfPreferences.edit();
		srfEditor.putInt(SetupInfo.DAY_MODE_OR_NIGHT_STR, SetupInfo.DAY_MODE_OR_NIGHT);
		srfEditor.putInt(SetupInfo.READ_TEXT_SIZE_STR, SetupInfo.READ_TEXT_SIZE);
		srfEditor.commit();
	}
    
    /**
     * 获得章节
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    public static String getChapter(String bookid, String chapterId) throws ClientProtocolException, IOException{
    	
    	// Reset before the request so a failed fetch, which returns null, leaves the flag false.
    	isChapterToBuy = false;
    	StringBuffer srcUrl = new StringBuffer("https://wap.cmread.com/r/l/r.jsp?page=0&readLeave=1&cid={{cid}}&bid={{bid}}&cm=");
    	srcUrl.append(qudaohao);
    	// The ids are inserted without URL encoding, and String.replace throws
    	// NullPointerException if either id is null.
    	String url = srcUrl.toString().replace("{{cid}}", chapterId).replace("{{bid}}", bookid);
    	
    	HashMap<String, String> heads = new HashMap<String, String>();
    	
    	heads.put("Host", "wap.cmread.com");
    	heads.put("Cookie", getCookies());
        HttpURLConnection response = httpGet(url, heads);
    	// Lines are joined without separators, so the ".*" patterns below can span what were
    	// separate lines of the page.
    	String content = getResonseContent(response);
    	if(content == null) {
    		return null;
    	}
    	// A title marks a readable chapter; the greedy group runs to the last </p> in the joined
    	// page, and the result is the title text directly followed by the body text.
    	String txt = matchOne("<p class=\"title\">(.*)</p>", content, 1);
        if (txt != null) {
            String body = matchOne("<div><p>(.*)</p></div>", content, 1);
            return body == null ? null : txt.concat(body);
        } else {
        	// No title means the page is treated as a purchase prompt.
        	isChapterToBuy = true;
        	String message = matchOne("<div class=\"n_order\">(.*?)</div>", content, 1);
        	String buyUrl = matchOne("<a href=\"(/r/u/purchase.jsp[^\"]+)\" class=\"btn_org\">", content, 1);
        	if (message != null && buyUrl != null) {
    			// Returned format is the message marker, the cleaned message, the URL marker and
    			// the absolute purchase URL; e.g. a message "Price<br/>10" becomes "Price；10".
    			StringBuffer retBuffer = new StringBuffer("[YOUKANBUYMSG]");
    			// Unescapes quotes, turns <br/> into a full-width semicolon and </div> into
    			// "\n\r", and strips the other tags.
    			message = message.replaceAll("&quot;", "\"").replaceAll("<br/>", "；").replaceAll("<div>", "").replaceAll("</div>", "\n\r").replaceAll("<span class=\"orange\">", "").replaceAll("</span>", "");
    			retBuffer.append(message);
    			retBuffer.append("[YOUKANBUYURL]https://wap.cmread.com");
    			retBuffer.append(buyUrl.replaceAll("&amp;", "&"));
    			return retBuffer.toString();
    		}
        }
        // Also reached when a purchase page lacks either the message or the buy link.
        return null;
    }
    
    /**
     * Fetches the purchase URL built by getChapter with the session cookies, checks only that some
     * body came back, then fetches the chapter again, so the caller gets either the text or a new
     * purchase prompt.
     */
    public static String doBuyBook(String url,String bookId,String chapterId) throws ClientProtocolException, IOException{
    	HashMap<String, String> heads = new HashMap<String, String>();
    	heads.put("Host", "wap.cmread.com");
    	heads.put("Cookie", getCookies());
        HttpURLConnection response = httpGet(url, heads);
    	String content = getResonseContent(response);
    	if(content == null) {
    		return null;
    	}
    	return getChapter(bookId, chapterId);
    }
    
    /**
     * 登录操作
     * @param name
     * @param pw
     * @return
     * @throws Exception
     */
    public static boolean login(String name, String pw) throws Exception {
        StringBuffer info = new StringBuffer(String.valueOf(postLoginUrl));
        info.append("&redirect_uri=");
        // The redirect and state parameters are fixed text that is already percent-encoded, so
        // they are appended as is rather than passed through URLEncoder.
        info.append("http%3A%2F%2Fwap.cmread.com%2Fr%2Ff%2Fslr");
        info.append("&layout=2&state=succurl%253D%252Fr%252Fp%252Fpwindex.jsp%253Flayout%253D2%2526vt%253D2%2526f%253D140616%2526pg%253D578%26faildurl%253D%252Fr%252Fp%252Fpwindex.jsp%253Flayout%253D2%2526vt%253D2%2526f%253D140616%2526pg%253D578&fr=113&client_id=cmread-wap&e_f=0&e_c=0000&e_s=0&dataSrcId=30609430&sqId=L1&vt=2");
        
        URL postUrl = new URL(info.toString());
        HttpURLConnection connection = (HttpURLConnection)postUrl.openConnection();
        
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        //post方式不能使用缓存
        connection.setUseCaches(false);
        // Redirects are not followed so that the 302 that signals success stays visible here with
        // its Set-Cookie headers.
        connection.setInstanceFollowRedirects(false);
           
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      
        // Sends the cookies collected by the index and login page visits.
        connection.addRequestProperty("Cookie", getCookies());//cookie
        connection.addRequestProperty("Host", "wap.cmread.com");
        connection.addRequestProperty("Referer", loginUrl);
        connection.addRequestProperty("User-Agent",
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
           
        //连接   
        connection.connect();
        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
        // URLEncoder output is pure ASCII, so writeBytes, which keeps only the low byte of each
        // char, sends the UTF-8 encoded form unchanged.
        StringBuffer sb = new StringBuffer();
        sb.append("uname=");
        sb.append(URLEncoder.encode(name, "utf-8"));
        sb.append("&");
        sb.append("passwd=");
        sb.append(URLEncoder.encode(pw, "utf-8"));
        sb.append("&");
        sb.append("rememberUname=");
        sb.append(URLEncoder.encode("on", "utf-8"));
        sb.append("&");
        sb.append("login=");
        sb.append(URLEncoder.encode("登录", "utf-8"));
        out.writeBytes(sb.toString());
        out.flush();
        out.close(); 
        try {
			// A 200 means the login page was shown again; the body is read and dropped and the
			// login counts as failed.
			if (connection.getResponseCode() == 200) {
				getResonseContent(connection);
				throw new Exception("登录失败");
			} else if(connection.getResponseCode() == 302){
				// Index 0 is the status line, whose key is null but whose value is not, so the
				// loop only stops past the last header, where both are null.
				for (int i = 0;;i++) {
			        String headerName=connection.getHeaderFieldKey(i);
			        String headerValue=connection.getHeaderField(i);
			        if(headerName != null && headerName.equals("Set-Cookie")) {
			        	// Every token of letters, digits and underscore on each side of "=" is
			        	// stored; a value is cut at the first other character, e.g. "a=b-c" stores
			        	// a=b.
			        	Pattern pattern = Pattern.compile("([a-zA-Z0-9_]+)=([a-zA-Z0-9_]+)");
			        	Matcher matcher = pattern.matcher(headerValue);
			        	
			        	while (matcher.find()) {
			        	    mCookies.put(matcher.group(1), matcher.group(2));
			        	}
			        }
			        if(headerName == null && headerValue ==null){
			            break;
			        }
			    }
				// Success needs nothing but the 302; the body is never read.
				return true;
			} else {
				throw new Exception("登录失败");
			}
        } catch (ClientProtocolException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
    }
    
    /**
     * 访问并获取登录的地址
     */
    public static void visitIndexPage() throws Exception {
        // Sends no cookies, so the session starts from the cookies this page sets.
        String indexUrl = "https://wap.cmread.com/r/p/index.jsp?cm=" + qudaohao;
        HttpURLConnection connection = httpGet(indexUrl, null);
        
        // httpGet has already followed 301/302, so this checks the final page.
        if (connection.getResponseCode() != 200) {
            throw new Exception("visit index page error");
        }
        System.out.println("200 code");
        
        for (int i = 0;;i++) {
            String headerName = connection.getHeaderFieldKey(i);
            String headerValue = connection.getHeaderField(i);
            if(headerName != null && headerName.equals("Set-Cookie")) {
    	        Pattern pattern = Pattern.compile("([a-zA-Z0-9_]+)=([a-zA-Z0-9_]+)");
    	        Matcher matcher = pattern.matcher(headerValue);
    	        while (matcher.find()) {
    	        	// An Expires attribute would otherwise be stored as a cookie, since its date
    	        	// starts with a word token the pattern matches.
    	        	if (! "Expires".equals(matcher.group(1))) {
    	        		mCookies.put(matcher.group(1), matcher.group(2));
    	        	}
    	        }
    	    }
            if(headerName == null && headerValue == null) {
                break;
            }
        }
                    
        String rs = getResonseContent(connection);
        // Only part of a long page is searched: for 12000 characters, length/6 is 2000 > 789, so
        // characters 789 to 2000 are searched; pages with length/6 <= 789 are searched whole.
        String re = rs.length() / 6 > 789 ? rs.substring(789, rs.length() / 6) : rs;
        String pageFindUrl = matchOne("<a.*href.*=\"(.*)\" class=\"user\"></a>", re, 1);
        if (pageFindUrl == null) {
            throw new Exception("visit index page error 2");
        }
        
        // formatUrl decodes the href, unescapes &amp; and prefixes the site host.
        loginUrl = formatUrl(pageFindUrl);
    }
    
    /**
     * 访问登录的地址，并设置可post的地址
     * @throws Exception
     */
    public static void visitLoginPage() throws Exception {
        HashMap<String, String> headers = new HashMap<String, String>();
    	// loginUrl must already be set by visitIndexPage.
    	headers.put("Cookie", getCookies());
        HttpURLConnection connection = httpGet(loginUrl, headers);
        System.out.println(connection.getResponseCode());
        if (connection.getResponseCode() != 200) {
            throw new Exception("visit login page error");
        }
        for (int i = 0;; i ++) {
            String headerName = connection.getHeaderFieldKey(i);
            String headerValue = connection.getHeaderField(i);
            if(headerName != null && headerName.equals("Set-Cookie")) {
    	        Pattern pattern = Pattern.compile("([a-zA-Z0-9_]+)=([a-zA-Z0-9_]+)");
    	        Matcher matcher = pattern.matcher(headerValue);
    	        
    	        while (matcher.find()) {
    	        	if (! "Expires".equals(matcher.group(1))) {
    	        		mCookies.put(matcher.group(1), matcher.group(2));
    	        	}
    	        }
    	    }
            if(headerName == null && headerValue ==null){
                break;
            }
        }        
        String info = getResonseContent(connection);
        // Takes the first action attribute on the page, matched non-greedily up to its closing
        // quote.
        String postUrl = matchOne("action=\"([^\"]*?)\"", info, 1);
        if (postUrl == null) {
            throw new Exception("visit login page error 2");
        }
        postLoginUrl = formatUrl(postUrl);
    }

    /**
     * Parses Header.toString(), which starts with the header name, so "Set-Cookie" itself yields
     * no pair because "-" breaks the token.
     */
    private void setCookies(Header[] cookies){
        for(Header st: cookies){
        	Pattern pattern = Pattern.compile("([a-zA-Z0-9_]+)=([a-zA-Z0-9_]+)");
        	Matcher matcher = pattern.matcher(st.toString());
        	
        	while (matcher.find()) {
        	    mCookies.put(matcher.group(1), matcher.group(2));
        	}
        }
    }
    
    /**
     * Example: with cookieString empty and mCookies {a=1}, returns "a=1;"; an empty map gives "".
     */
    public static String getCookies() {
    	if (TextUtils.isEmpty(cookieString)) {
    		Iterator<Entry<String, String>> iter = mCookies.entrySet().iterator();
    		StringBuffer sb = new StringBuffer();
    		while (iter.hasNext()) {
    			Entry<String, String> entry = iter.next();
    			sb.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
    		}
    		return sb.toString();
    	} else {
    		return cookieString;
    	}
    }
    
    /**
     * Only the first match counts; the callers that pass group 0 use the whole match just to test
     * whether a phrase is present.
     */
    private static String matchOne(String reg, String input, int num) {
    	Pattern pattern = Pattern.compile(reg);
		Matcher matcher = pattern.matcher(input);
		
		if (matcher.find()) {
			return matcher.group(num);
		}
		return null;
    }
    
    /**
     * Example: "/p?x=1&amp;y=%2F" decodes to "/p?x=1&amp;y=/", becomes "/p?x=1&y=/", then gets the
     * host prefix; decoding uses the platform default charset.
     */
    private static String formatUrl(String input) {
        StringBuffer urlBuffer = new StringBuffer("https://wap.cmread.com");
        String url = URLDecoder.decode(input);
        urlBuffer.append(url.replaceAll("&amp;", "&"));
        return urlBuffer.toString();
    }
    
    private URLConnection reload(URLConnection uc) throws Exception {
    	HttpURLConnection huc = (HttpURLConnection) uc;
    	if (huc.getResponseCode() == 302 || huc.getResponseCode() == 301) {
    		URL url = new URL(huc.getHeaderField("location"));
    		return reload(url.openConnection());
    	} else {
    		return uc;
    	}
    }
    
    /**
     * getInputStream throws IOException on an error status, so error pages give null; line breaks
     * are dropped and the platform default charset is used.
     */
    private static String getResonseContent(HttpURLConnection connection){
        try {
            InputStream is = connection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String data;
            StringBuffer content = new StringBuffer();
            while((data = br.readLine()) != null){
                content.append(data);
            }
            br.close();
            return content.toString();
        } catch (IllegalStateException | IOException e) {
        }
        return null;
    }
    
    /**
     * HttpURLConnection follows same-protocol redirects itself, and the recursion below handles
     * any 301/302 still returned, repeating the caller's headers on each hop; only the final
     * response reaches the caller, so Set-Cookie headers from earlier hops are never seen.
     */
    private static HttpURLConnection httpGet(String url, Map<String, String> headers) throws ClientProtocolException, IOException {
        URL postUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection)postUrl.openConnection();
        HttpGet mHttpGet = new HttpGet(url);
        
        if (headers != null) {
        	Iterator<Entry<String, String>> iter = headers.entrySet().iterator();
        	while (iter.hasNext()) {
        		Entry<String, String> entry = iter.next();
        		connection.addRequestProperty(entry.getKey(), entry.getValue());
        	}
        }
        connection.addRequestProperty("Host", "wap.cmread.com");
        connection.addRequestProperty("User-Agent",
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
        connection.connect();
        
        if (connection.getResponseCode() == 302 || connection.getResponseCode() == 301) {
        	connection = httpGet(connection.getHeaderField("location"), headers);
        }
        
        return connection;
    }
    
    /**
     * 是否包月
     * @param nid
     * @return -1：需要登录，0：包月可订购，1：其他
     * @throws ClientProtocolException
     * @throws IOException
     */
    public static int isMonthBuy(String nid) throws ClientProtocolException, IOException{
    	// Checked in order: the login-page phrase gives -1, otherwise a confirm-order link gives
    	// 0, otherwise 1.
    	StringBuffer srcUrl = new StringBuffer("https://wap.cmread.com/iread/wml/p/buyMonthlyC.jsp?nid={{nid}}&cm=");
    	srcUrl.append(qudaohao);
    	String url = srcUrl.toString().replace("{{nid}}", nid);
    	HashMap<String, String> heads = new HashMap<String, String>();
    	heads.put("Host", "wap.cmread.com");
    	heads.put("Cookie", getCookies());
        HttpURLConnection response = httpGet(url, heads);
    	String content = getResonseContent(response);
    	if (content == null) {
    		throw new IOException("no content from " + url);
    	}
    	// Group 0 is the whole phrase, used only as a presence test.
    	String info = matchOne("一个月内免登录", content.toString(), 0);
    	if(info != null) {
    		return -1;
    	} else {
    		String buyUrl = matchOne("<a href=\"(/iread/wml/l/buyMonthly.jsp[^\"]+?)\">确认订购</a>", content.toString(), 1);
    		if (buyUrl != null) {
    			return 0;
    		}
    	}
        return 1;
    }
    
    /**
     * 包月操作，登录后调用
     * @param nid
     * @return -1：需要登录，0：订购失败，1：订购成功，2：无法订购
     * @throws ClientProtocolException
     * @throws IOException
     */
    public static int doMonthBuy(String nid) throws ClientProtocolException, IOException{
    	StringBuffer srcUrl = new StringBuffer("https://wap.cmread.com/iread/wml/p/buyMonthlyC.jsp?nid={{nid}}&cm=");
    	srcUrl.append(qudaohao);
    	String url = srcUrl.toString().replace("{{nid}}", nid);
    	HashMap<String, String> heads = new HashMap<String, String>();
    	heads.put("Host", "wap.cmread.com");
    	heads.put("Cookie", getCookies());
        HttpURLConnection response = httpGet(url, heads);
    	String content = getResonseContent(response);
    	if (content == null) {
    		throw new IOException("no content from " + url);
    	}
    	String info = matchOne("一个月内免登录", content.toString(), 0);
    	if(info != null) {
    		return -1;
    	} else {
    		// No confirm link gives 2; otherwise the link is fetched with the same headers and the
    		// success phrase decides between 1 and 0.
    		String buyUrl = matchOne("<a href=\"(/iread/wml/l/buyMonthly.jsp[^\"]+?)\">确认订购</a>", content.toString(), 1);
    		if (buyUrl == null) {
    			return 2;
    		} else {
    			HttpURLConnection buyResp = httpGet(formatUrl(buyUrl), heads);
    			String buyContent = getResonseContent(buyResp);
    			String buyInfo = matchOne("您已经成功订购", buyContent, 0);
    			if (buyInfo != null) {
    				return 1;
    			} else {
    				return 0;
    			}
    		}
    	}
    }
    
    /**
     * 取消包月
     * @param nid
     * @return -1:未登录,0:取消成功，1:取消失败
     * @throws ClientProtocolException
     * @throws IOException
     */
    public static int cancelMonthBuy(String nid) throws ClientProtocolException, IOException{
    	// Unlike the purchase URLs, this one carries no cm value.
    	StringBuffer srcUrl = new StringBuffer("https://wap.cmread.com/iread/wml/p/cancelBM.jsp?nid={{nid}}");
    	String url = srcUrl.toString().replace("{{nid}}", nid);
    	HashMap<String, String> heads = new HashMap<String, String>();
    	heads.put("Host", "wap.cmread.com");
    	heads.put("Cookie", getCookies());
        HttpURLConnection response = httpGet(url, heads);
    	String content = getResonseContent(response);
    	if (content == null) {
    		throw new IOException("no content from " + url);
    	}
    	String info = matchOne("一个月内免登录", content.toString(), 0);
    	if(info != null) {
    		return -1;
    	}
    	String buyUrl = matchOne("<a href=\"(/iread/wml/l/cancelBM.jsp[^\"]+?)\">取消包月</a>", content.toString(), 1);
    	// A page without the cancel link returns 0, the same code as a successful cancel.
    	if (buyUrl == null) {
    		return 0;
    	}
    	
    	HttpURLConnection buyResp = httpGet(formatUrl(buyUrl), heads);
		String buyContent = getResonseContent(buyResp);
		String infoBuyInfo = matchOne("包月已成功取消", buyContent, 0);
		// Either the cancelled phrase or the already-unsubscribed phrase gives 0; any other page
		// gives 1.
		if (infoBuyInfo == null) {
			infoBuyInfo = matchOne("已经退订过", buyContent, 0);
			if (infoBuyInfo == null) {
				return 1;
			} else {
				return 0;
			}
		} else {
			return 0;
		}
    }
    
    /**
     * 是否买书
     * @param bookId
     * @return 1：已订购本书，2：已通过包月订购，-1：包月可订购，-2：其他
     * @throws ClientProtocolException
     * @throws IOException
     */
    public int isBookBuy(String bookId) throws ClientProtocolException, IOException{
    	// An instance method, unlike the other request methods; phrases are tested in order: book
    	// owned gives 1, covered by a monthly product gives 2, monthly plan offered gives -1,
    	// anything else -2.
    	StringBuffer srcUrl = new StringBuffer("https://wap.cmread.com/r/{{bookId}}/index.htm");
    	String url = srcUrl.toString().replace("{{bookId}}", bookId);
    	System.out.println("bookUrl:" + url);
    	HashMap<String, String> heads = new HashMap<String, String>();
    	heads.put("Host", "wap.cmread.com");
    	heads.put("Cookie", getCookies());
        HttpURLConnection response = httpGet(url, heads);
        String content = getResonseContent(response);
        
        if (content == null) {
            throw new IOException("no content from " + url);
        }
        System.out.println(content);
        String info = matchOne("您已订购本书，欢迎阅读", content.toString(), 0);
    	if(info != null) {
    		return 1;
    	} else {
    		String bookBuyInfo = "您已订购【[^\"]+】包月产品，可免费阅读本书";
    		String buyUrl = matchOne(bookBuyInfo, content.toString(), 0);
    		if (buyUrl != null) {
    			return 2;
    		} else {
    			buyUrl = matchOne("订购\\[[^\"]+\\]包月", content.toString(), 0);
            	if (buyUrl != null) {
            		System.out.println("包月可订购");
            		return -1;
            	}
    		}
    	}
        return -2;
    }
}
