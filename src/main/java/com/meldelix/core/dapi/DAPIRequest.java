/*
 * Sends one data API call as a POST whose body is an encoded payload. The constructors store the
 * method name, its arguments and the credentials in the params map and set mType. onPreExecute
 * encodes those params according to mType and attaches either a URL-encoded form body or a
 * multipart body carrying a media file. onPostExecute reads the reply, parses it into a
 * DAPIResponse and reports it to the listener. getEncodedCall encodes only the method and
 * arguments, which lets BatchedDAPIRequest collect several calls and wrap them in its own
 * credentials.
 */
package com.meldelix.core.dapi;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.DAPIEncoder;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * This class is used for transporting a data API request.
 * The appropriate set of params must be added to the internal params
 *
 */

public class DAPIRequest extends BaseRequest<DAPIResponse> {

    /**
     * Chooses both which credentials the payload is encoded with and which kind of body is
     * attached; MULTIPART is encoded with the session, like USER_AUTH.
     */
    public enum DAPIType
    {
        BLANK_SIGNATURE,
        APP_AUTH,
        USER_AUTH,
        MULTIPART
    }

    /**
     * These keys are protected so that subclasses such as BatchedDAPIRequest store and read
     * credentials under the same names.
     */
    protected static final String SECRET        = "secret";
    protected static final String APP_ID        = "ai";
    protected static final String SN_ID         = "sn";
    protected static final String SESSION       = "session";
    protected static final String USER          = "user";
    private static final String METHOD_NAME     = "a";
    private static final String METHOD_PARAMS   = "al";


    /**
     * Stays null after the package-private constructor unless a subclass sets it; onPreExecute
     * then attaches no body at all.
     */
    protected DAPIType mType;
    private static final String LOG_TAG = DAPIRequest.class.getSimpleName();
    private static final boolean TRACE_ENABLED = false;

    private static final long serialVersionUID = 7440075128231387002L;

	/**
	 * Read only when mType is MULTIPART; it must name a readable file before execution, or no body
	 * is attached.
	 */
	public String mMediaPath;
	public String mMediaType;

    // base constructor
    DAPIRequest(String url) {
        // Sets no params and no type, so a subclass calling this must fill in both itself.
        super(url, Type.POST, null);
    }

    public DAPIRequest(String url, String dapiMethod, String methodParams, String appId,
			ResponseListener<DAPIResponse> listener) {
		// Passing null for both snid and secret yields a BLANK_SIGNATURE request with no sn
		// parameter.
		this(url, dapiMethod, methodParams, appId, null, null, listener);
	}

    // App Authenticated constructor (blank signature when no secret is given)
    public DAPIRequest(String url, String dapiMethod, String methodParams, String appId, SocialUtil.SNID snid, String appSecret)
    {
        // The cast is needed because a bare null would match both seven-argument constructors, the
        // listener one and the user-session one.
        this(url, dapiMethod, methodParams, appId, snid, appSecret, (ResponseListener<DAPIResponse>)null);
    }

    // App Authenticated constructor with a listener attached
    public DAPIRequest(String url, String dapiMethod, String methodParams, String appId, SocialUtil.SNID snid, String appSecret, ResponseListener<DAPIResponse> listener)
    {
        super(url, Type.POST, null);
        putGenericParams(listener, dapiMethod, methodParams, appId, snid);
        // With no secret the request is still sent, but it is encoded without any app signature.
        if (appSecret != null)
        {
            getParams().put(SECRET, appSecret);
            mType = DAPIType.APP_AUTH;
        }
        else
        {
            mType = DAPIType.BLANK_SIGNATURE;
        }

    }

    // User Authenticated constructor
    public DAPIRequest(String url, String dapiMethod, String methodParams, String appId, SocialUtil.SNID snid, String userSession, String userId)
    {
        this(url, dapiMethod, methodParams, appId, snid, userSession, userId, null);
    }

    // User Authenticated constructor with a listener attached
    public DAPIRequest(String url, String dapiMethod, String methodParams, String appId, SocialUtil.SNID snid, String userSession, String userId, ResponseListener<DAPIResponse> listener)
    {
        super(url, Type.POST, null);
        putGenericParams(listener, dapiMethod, methodParams, appId, snid);
        // The session and user are stored even when null; encodePayload later reads the session
        // back unchecked.
        getParams().put(SESSION, userSession);
        getParams().put(USER, userId);
        mType = DAPIType.USER_AUTH;
    }
    
	public void setMediaPath(String mediaPath) { mMediaPath = mediaPath; }
    public void setMediaType(String mediaType) { mMediaType = mediaType; }
    /**
     * This replaces whatever type the constructor chose. The payload is then encoded with the
     * session, so the user-authenticated constructor should be used before calling it.
     * setMediaPath must also be called before execution.
     */
    public void enableMultiPart() { mType = DAPIType.MULTIPART; }

    // common method for putting the generic parameters into the request
    private void putGenericParams(ResponseListener<DAPIResponse> listener, String dapiMethod, String methodParams, String appId, SocialUtil.SNID snid)
	{
		// Only requests built with a listener are marked immediate; requests without one are left
		// at BaseRequest's default.
		if (listener != null)
		{
			setIsImmediate(true);
			setListener(listener);
			
		}
        getParams().put(METHOD_NAME, dapiMethod);
        getParams().put(METHOD_PARAMS, methodParams);
        getParams().put(APP_ID, appId);
        // Without an SNID the sn key is never stored, so APP_AUTH encoding reads no value for it.
        if (snid != null)
        {
            getParams().put(SN_ID, snid.toString());
        }
	}

	public String getMethod()
	{
		return getParams().get(METHOD_NAME);
	}

	public String getArgs()
	{
		return getParams().get(METHOD_PARAMS);
	}

    public DAPIType getDapiType()
    {
        return mType;
    }

    public String getUrl()
    {
        return mUrl;
    }

    @Override
    public void onPreExecute(HttpRequestBase request)
    {
        if (mType != null)
        {
            Log.i(LOG_TAG, "Performing DAPI encoding, for type: " + mType.name());
            // Returns null when encoding fails; the assign methods below then log the failure and
            // leave the request without an entity.
            String p = encodePayload();
            if (mType == DAPIType.MULTIPART)
            {
                assignMultipartRequestBody(request, p, mMediaPath, mMediaType);
            }
            else
            {
                assignRequestBody(request, p);
            }
        }
    }

    @Override
    public void onPostExecute()
    {
        ResponseListener<DAPIResponse> listener = getListener();
        if (listener != null)
        {
            // Transport-level errors reach the listener with a null response object because there
            // is nothing to parse.
            if (hasErrors())
            {
                listener.onError(getErrorCode(), getErrorMessage(), null);
            }
            else
            {
                // handle the normal response
                String response = readResponse();

                try
                {
                    DAPIResponse result = new DAPIResponse(response);
                    // Any error object in the reply sends the result to onError, with that
                    // object's JSON text as the message. The batched subclass decides this with
                    // isSuccess instead.
                    if (result.getError() != null)
                    {
                        listener.onError(getErrorCode(), result.getError().toString(), result);
                    }
                    else
                    {
                        listener.onSuccess(getResponse().getStatusLine().getStatusCode(), getResponse().getAllHeaders(), result);
                    }
                }
                catch (Exception e)
                {
                    Log.d(LOG_TAG, "exception: ", e);
                    // Replies that cannot be parsed, including a null body from readResponse, are
                    // reported with a null result.
                    listener.onError(getErrorCode(), e.toString(), null);
                }
            }
        }
    }
    
    /**
     * Reads the whole entity line by line and appends a newline after each line, so non-empty text
     * always ends in one. Returns null when there is no HTTP response or the read throws an
     * IOException.
     */
    protected String readResponse()
    {
    	String s = null;
        HttpResponse response = getResponse();
        if (response != null)
        {
        	HttpEntity entity = response.getEntity();
            try
            {
                InputStream is = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null)
                {
                    sb.append(line + "\n");
                }
                s = sb.toString();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return s;
    }

    /**
     * Overridden by BatchedDAPIRequest, which encodes a list of calls instead of a single method.
     * If mType were null, the switch would throw and the catch would return null.
     */
    protected String encodePayload()
    {
        String method = getParams().get(METHOD_NAME);
        String args = getParams().get(METHOD_PARAMS);
        String p = null;
        try
        {
            switch (mType)
            {
                case BLANK_SIGNATURE:
                    p = DAPIEncoder.encodePayload(method, args, null);
                    Log.i(LOG_TAG, "Method: " + method + " args: " + args + "p: "+p);
                    break;

                case APP_AUTH:
                    String appId = getParams().get(APP_ID);
                    String snId = getParams().get(SN_ID);
                    String secret = getParams().get(SECRET);
                    p = DAPIEncoder.encodePayload(method, args, null, appId, snId, secret);
                    Log.i(LOG_TAG, "Method: " + method + " args: " + args + "p: "+p);
                    break;
                case USER_AUTH:
                // MULTIPART falls through to the session encoding, so multipart uploads are signed
                // like user-authenticated calls.
                case MULTIPART:
                    String session = getParams().get(SESSION);
                    p = DAPIEncoder.encodePayload(method, args, null, session);
                    Log.i(LOG_TAG, "Method: " + method + " args: " + args + "p: "+p);
                    break;
                default:
                    Log.e(LOG_TAG, "Unknown request type");
                    break;
            }

        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Error encoding payload in DAPI request: ", e);
        }
        return p;
    }

    /**
     * Carries no credentials, because the enclosing batch adds its own. Returns null if
     * DAPIEncoder throws.
     */
    JSONObject getEncodedCall()
    {
        String method = getParams().get(METHOD_NAME);
        String args = getParams().get(METHOD_PARAMS);
        JSONObject call = null;
        try
        {
            call = DAPIEncoder.encodeCall(method, args, null);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Error encoding payload in DAPI request: ", e);
        }
        return call;
    }

    private void assignRequestBody(HttpRequestBase request, String p)
    {
        // The cast below relies on every constructor passing Type.POST, so the request always
        // accepts an entity.
        if(p != null) {
            UrlEncodedFormEntity body = encodeBody(p);
            if (body != null)
            {
                ((HttpEntityEnclosingRequestBase)request).setEntity(body);
            }
            else
            {
                Log.e(LOG_TAG, "Encoded body is null, cannot be assigned to DAPI request");
            }
        }
        else {
            Log.e(LOG_TAG, "Payload is null, cannot be assigned to DAPI request");
        }
    }
    
    private void assignMultipartRequestBody(HttpRequestBase request, String p, String mediaPath, String mediaType)
    {
        // A multipart body needs both the payload and a media path; if either is missing, nothing
        // is attached.
        if(p != null && mediaPath != null) {
            SimpleMultipartEntity body = encodeMultipartBody(p, mediaPath, mediaType);
            if (body != null)
            {
                ((HttpEntityEnclosingRequestBase)request).setEntity(body);
            }
            else
            {
                Log.e(LOG_TAG, "Encoded body is null, cannot be assigned to DAPI request");
            }
        }
        else {
            Log.e(LOG_TAG, "Payload is null, cannot be assigned to DAPI request");
        }
    }

    private UrlEncodedFormEntity encodeBody(String p)
    {
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // The form body declares version 1.2 in the v field, while the multipart body below sends
        // 1.1.
        params.add(new BasicNameValuePair("v", "1.2"));
        params.add(new BasicNameValuePair("p", p));
        UrlEncodedFormEntity body = null;
        try {
            body = new UrlEncodedFormEntity(params);
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "Encoding exception: " + e.toString());
        }
        return body;
    }
    
    private SimpleMultipartEntity encodeMultipartBody(String p, String mediaPath, String mediaType)
    {    	
        SimpleMultipartEntity body = null;
        try {
			// The body is created before the file is opened. If the file cannot be opened, the
			// IOException is logged and the partly built body is still returned.
			body = new SimpleMultipartEntity();
			File mediaFile = new File(mediaPath);		
			InputStream is = new FileInputStream(mediaFile);
			String fileName = mediaFile.getName();
			body.addPart("v", "1.1");
			body.addPart("p", p);
			// The media part goes under the field name image with the file's own name, whatever
			// mMediaType holds.
			body.addPart("image", fileName, is);
            is.close();
            body.closeStream();
        	Log.d(LOG_TAG, "encodeMultipartBody dapi version and media name: 1.1, " + fileName);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Encoding exception: " + e.toString());
        }
        return body;
    }

}
