/*
 * Background thread that posts a purchase's signed data and signature to a server callback and
 * keeps the reply body. Callers set inputs with SetData and SetParam, then start the thread, then
 * read getResult when it finishes. The setters and getter are synchronized, but run reads the
 * fields without the lock, so all values must be set before start. The request sends form fields
 * json, sign, item_code and prefix to callback_url plus "/stores/callback_google". The session id
 * goes both as a cookie and as a header.
 */
package jp.belmeria.googleplay;

import android.net.Uri;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.belmeria.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpVerifyThread extends Thread {
    private static final String TAG = "HttpVerifyThread";

    private String signed_data;
    private String signature;
    private String callback_url;
    private String product_prefix ;
    private String user_agent ;
    private String cookie_session ;
    private String item_code ;
    
    /**
     * null means no reply was handled or an exception occurred. "" means a non-200 status. Any
     * other value is the body of a 200 reply.
     */
    private String mResult = null;
    
    public synchronized void SetData( String signed_data, String signature ) {
        this.signed_data = signed_data;
        this.signature = signature;
    }
    
    public synchronized void SetParam(String callback_url, String product_prefix, String cookie_session, String item_code, String user_agent ) {
        this.callback_url = callback_url;
        this.product_prefix = product_prefix;
        this.user_agent = user_agent;
        this.cookie_session = cookie_session;
        this.item_code = item_code;
    }
    
    public synchronized String getResult() {
        return mResult;
    }
    
    @Override
    public void run() {

        try {
            // Parsed only to get the host and path for the log and the cookie domain. A malformed
            // base URL throws here and is caught by the outer handler.
            URL url = new URL(this.callback_url + "/stores/callback_google");
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(url.getProtocol());
            // Only the host is taken, so a port in callback_url does not appear in the logged URI.
            builder.encodedAuthority(url.getHost());
            builder.path(url.getPath());
            Log.d(TAG, "URL: " + builder.build().toString());
    
            HttpPost httppost = new HttpPost(this.callback_url + "/stores/callback_google");
            
            // The capacity of 1 is only an initial size; the list grows to hold all four pairs.
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);        
            pairs.add(new BasicNameValuePair("json", this.signed_data));
            pairs.add(new BasicNameValuePair("sign", this.signature));
            pairs.add(new BasicNameValuePair("item_code", this.item_code));
            pairs.add(new BasicNameValuePair("prefix", this.product_prefix));
            httppost.setEntity(new UrlEncodedFormEntity(pairs));
            httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
            Log.d(TAG, "=== " + this.user_agent);
            // A null or empty agent leaves the client's default User-Agent in place.
            if (this.user_agent != null && this.user_agent.length() > 0) {
            	httppost.setHeader("User-Agent", this.user_agent );              
            }
            
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // Create a local instance of cookie store
            CookieStore cookieStore = httpClient.getCookieStore();
       
            Log.d(TAG, "cookie: domein " +url.getHost()+ "\nCakeCookie[SID] set" );
            // The cookie is scoped to the callback host with path "/", so the client attaches it
            // to this request. The same id is also sent in the X-Alternate-Cookie-Sid header.
            BasicClientCookie cookie = new BasicClientCookie("CakeCookie[SID]", cookie_session);
            httppost.setHeader("X-Alternate-Cookie-Sid", cookie_session );
            // Set cookie domain
            cookie.setDomain(url.getHost());
            // Set the path for the cookie
            cookie.setPath("/");
            // Add cookie to local instance of cookie store
            cookieStore.addCookie(cookie);
            
            
            // A 200 status yields the body decoded as UTF-8. A 404 logs and yields "". Any other
            // status logs the body and code and yields "". Example: a 500 reply ends with mResult
            // set to "".
            ResponseHandler<String> handler = new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException {
                    String result = "";
                    switch (response.getStatusLine().getStatusCode()) {
                        case HttpStatus.SC_OK:
                            result = EntityUtils.toString(response.getEntity(), "UTF-8");
                            break;
                        case  HttpStatus.SC_NOT_FOUND:
                            Log.e(TAG, "(" + response.getStatusLine().getStatusCode() + ") data not found");
                            break;
                        default:
                            Log.e(TAG, EntityUtils.toString(response.getEntity(), "UTF-8"));
                            Log.e(TAG, "(" + response.getStatusLine().getStatusCode() + ") connection error");
                            break;
                    }
                    return result;
                }
            };
    
            try {
                String result = httpClient.execute(httppost, handler);
                Log.d(TAG, result);
                
                // Assigned only after execute returns, so a request that throws leaves mResult
                // null.
                mResult = result;
            } catch (ClientProtocolException e) {
                Log.e(TAG, e.getMessage().toString());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage().toString());
            }
        } catch (Exception e) {
            // The outer catch covers failures before the request is sent, such as URL parsing and
            // building the form entity.
            Log.e(TAG, e.getMessage().toString());
        }
    }
}
