/*
 * Client for a JSON-over-HTTP service that mirrors its answers into local storage. Each request
 * posts form fields to a base address plus a request type, and gets back JSON with a status and a
 * data array of typed entries. processResult then routes each entry into SQLite tables, shared
 * preferences or MMS files on external storage. The phone number and password hash live both in
 * fields and in preferences, and every login and logout path updates both copies. A not_logged_in
 * answer triggers a re-login with the stored hash and a resend. The HTTP client holds the session,
 * and logout replaces it.
 */
package se.mitarix.sms.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mitarix.mitarix.util.NumberUtils;
import com.mitarix.mitarix.util.RegexNumberFormatter;
import com.mitarix.smsgruppe.SMSGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.mitarix.sms.data.ConnectionAdapter;
import se.mitarix.sms.model.Country;
import se.mitarix.sms.model.Group;
import se.mitarix.sms.model.Message;
import se.mitarix.sms.model.News;
import se.mitarix.sms.model.Place;
import se.mitarix.sms.model.User;

public class Service {
	/**
	 * Last fallback for the request address. A stored base_addr setting wins over it, then the
	 * system property named by SERVICE_URL_KEY. executeRequest appends the request type directly
	 * to whichever address is chosen.
	 */
	private static final String BASE_URL = "https://beta.service.example/app/request?type=";
	private static final String BASE_URL_PRE = "https://beta.service.example/app/request";
	/**
	 * Field initializers run in textual order before the constructor body. So settings exists when
	 * phoneNr and hash read from it, and the client exists before the constructor syncs countries.
	 */
	private final SharedPreferences settings = SMSGroup.getAppContext().getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
	/**
	 * Cached copy of the stored phone number. Each login path and logout writes this field and the
	 * preference together, so the two stay equal.
	 */
	private String phoneNr = settings.getString(PHONE_NR_KEY, null);
	/**
	 * Cached stored hash: md5 of the phone number, the literal "iphonejs" and the password.
	 * Together with phoneNr it decides isLoginPresent and is sent by loginWithHash and the GPS
	 * report.
	 */
	private String hash = settings.getString(HASH_KEY, null);
	
	/**
	 * Registers https on port 443 and plain http on port 80 behind a thread-safe connection
	 * manager. logout swaps in a new client, which starts with an empty cookie store.
	 */
	private HttpClient getConnectionClient() {
	    HttpParams params = new BasicHttpParams();
	    SchemeRegistry schemeRegistry = new SchemeRegistry();
	    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
	    return new DefaultHttpClient(manager, params);
	}
	
	/**
	 * First rebuilds the number formatters from countries already stored, then fetches the current
	 * country list, which rebuilds them again. A failed sync is retried once and a second failure
	 * is ignored. Last it re-applies the stored GPS rate, which schedules or cancels the location
	 * alarm.
	 */
	private Service(){
		setupLocalizedSettings();
		try {
			syncSupportedCountries();
		} catch (Exception e) {
			// retry once
			Log.e(TAG, e.getMessage(), e);
			try { syncSupportedCountries(); }
			catch (Exception ex) {}
		}
		setGpsUpdateRate(getGpsUpdateRate());
	}

	/**
	 * Creates the instance on the first call only. Every caller then shares its client, cached
	 * credentials and group number list.
	 */
	public static Service getInstance() {
		if (instance == null) {
			instance = new Service();
		}
		return instance;
	}

	private static Service instance;

	/**
	 * Sent as the locale and version fields of every request built by createBaseRequestWithData.
	 */
	private static final String LOCALE = "no";
	private static final String VERSION = "a010312";

	private static final String TYPE = "type";
	private static final String DATA = "data";
	private static final String PHONE_NR_KEY = "pn";
	private static final String HASH_KEY = "hash";
	private static final String SERVER_BASE_ADDRESS_KEY = "base_addr";
	/** the system property that names the service's address where no base_addr setting does */
	public static final String SERVICE_URL_KEY = "smsgroup.service.url";
	private static final String GPS_UPDATE_RATE_KEY = "gpsUpdate";
	
	private static final String USER_ID_KEY = "id";
	private static final String USER_EMAIL_KEY = "email";
	private static final String USER_ALIAS_KEY = "alias";
	
	private static final boolean DEBUG = false;
	

	public static final String SHARED_PREFERENCES_FILE = "smsgroupPrefs";
	
	private static final String REQUEST_TYPE_PRE_LOGIN_CHECK = "PRE_LOGIN-CHECK";
	private static final String REQUEST_TYPE_LOGIN = "LOGIN";
	private static final String REQUEST_TYPE_GET_USERINFO = "GET-USERINFO";
	private static final String REQUEST_TYPE_NEWS = "NEWS";
	private static final String REQUEST_TYPE_GET_MMS = "GET-MMS";
	private static final String REQUEST_TYPE_GROUP = "GROUP";
	private static final String REQUEST_TYPE_FEEDBACK = "FEEDBACK";
	
	private static final String REQUEST_TYPE_UPDATE_ACCOUNT = "UPDATE-ACCOUNT";
	private static final String REQUEST_TYPE_CREATE_GROUP = "CREATE-GROUP";
	private static final String REQUEST_TYPE_INVITE = "INVITE";
	private static final String REQUEST_TYPE_UPDATE_SETTINGS_FOR_GROUP = "UPDATE-SETTINGS-FOR-GROUP";
	private static final String REQUEST_TYPE_ALL_GROUPS = "ALL-GROUPS";
	private static final String REQUEST_TYPE_RANDSTR_LOGIN = "RANDSTR-LOGIN";
	private static final String REQUEST_TYPE_ALL = "ALL";
	private static final String REQUEST_TYPE_GET_MSGS = "GET-MSGS";
	private static final String REQUEST_TYPE_REMOVE_GROUP = "REMOVE-GROUP";
	private static final String REQUEST_TYPE_LOGOUT = "LOGOUT";
	private static final String REQUEST_TYPE_COMING_GROUP = "COMING-GROUP";
	private static final String REQUEST_TYPE_GET_PWD = "GET-PWD";
	private static final String REQUEST_TYPE_DELETE_USER = "DELETE-USER";
	private static final String REQUEST_TYPE_LEAVE_GROUP = "LEAVE-GROUP";
	private static final String REQUEST_TYPE_HASH_LOGIN = "HASH-LOGIN";
	private static final String REQUEST_TYPE_GET_HASH = "GET-HASH";
	private static final String REQUEST_TYPE_GET_SERVER = "GET-SERVER";
	private static final String REQUEST_TYPE_GET_PLACES = "GET-PLACES";
	private static final String REQUEST_TYPE_GET_CARRIER = "GET-CARRIER";
	private static final String REQUEST_TYPE_GET_SUPPORTED_COUNTRIES = "GET-SUPPORTED-COUNTRIES";
	private static final String REQUEST_TYPE_ADD_PLACE = "ADD-PLACE";
	private static final String REQUEST_TYPE_REMOVE_PLACE = "REMOVE-PLACE";
	private static final String REQUEST_TYPE_GET_GROUP_NUMBERS = "GET-GROUPNUMBERS";
	private static final String REQUEST_TYPE_TOGGLE_MUTE = "TOGGLE-MUTE";
	
	/**
	 * Relative to the external storage root. MMS files sit in its mms subfolder, named
	 * groupId-mmsId.
	 */
	private static final String FILES_ROOT_DIR = "/Android/data/com.mitarix.mitarix/files";
	private static final String MMS_ROOT_DIR = FILES_ROOT_DIR + "/mms";

	private static String TAG = "SMSGroupBaseService";

	private HttpClient client = getConnectionClient();

	/**
	 * True only when both a phone number and a hash are cached. It does not ask the server whether
	 * they are still accepted.
	 */
	public boolean isLoginPresent(){
		return (phoneNr != null && hash != null);
	}
	
	/**
	 * Re-login with the stored credentials. It returns false without any network call when either
	 * one is missing. processFailedRequest calls it for not_logged_in answers.
	 */
	public boolean login() throws ApplicationException, ConnectionException{
		if(phoneNr != null && hash != null){
			return loginWithHash();
		}
		else{
			return false;
		}
	}
	
	
	/**
	 * Posts only the GPS fields to the base address: no request type is appended and none of the
	 * common request fields are added. It is skipped when offline, not logged in or given no
	 * location, and any failure is only logged. Consuming the entity frees the pooled connection
	 * for the next request.
	 */
	public void updateLocation(Location location){
		if(isOnline() && isLoginPresent() && location != null){
			HttpPost httpPost = new HttpPost(settings.getString(SERVER_BASE_ADDRESS_KEY, System.getProperty(SERVICE_URL_KEY, BASE_URL)));
			httpPost.getParams().setParameter("http.socket.timeout", 15000);
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(createGpsUpdateRequest(phoneNr, hash, location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime()), HTTP.UTF_8));
				client.execute(httpPost).getEntity().consumeContent(); // releases the connection
			} catch(Exception e){
				Log.e(TAG, e.getMessage(), e); 
			}
		}
	}
	
	/**
	 * Each sync method posts one request and passes the raw answer to processResult, which stores
	 * the typed entries that come back. Offline, the answer is null and nothing changes. A full
	 * group list also deletes local groups missing from it.
	 */
	public void syncGroups() throws ApplicationException, ConnectionException{
		processResult(executeRequest(REQUEST_TYPE_ALL_GROUPS));
	}
	
	/**
	 * Passes wasGroupRequest as true, so an answer holding this one group does not delete the
	 * other local groups.
	 */
	public void syncGroup(String groupId) throws ApplicationException, ConnectionException{
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("group_id", groupId);
		processResult(executeRequest(REQUEST_TYPE_GROUP, values), true);
	}
	
	public void syncMessages() throws ApplicationException, ConnectionException{
		processResult(executeRequest(REQUEST_TYPE_GET_MSGS));
	}
	
	public void syncNews() throws ApplicationException, ConnectionException{
		processResult(executeRequest(REQUEST_TYPE_NEWS));
	}
	
	public void syncUserData() throws ApplicationException, ConnectionException{
		processResult(executeRequest(REQUEST_TYPE_GET_USERINFO));
	}

	/**
	 * A network that is still connecting already counts as online, so a request can still fail
	 * with ConnectionException.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) SMSGroup.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}

	

	/**
	 * Returns the hex MD5 of the UTF-8 bytes. BigInteger with signum 1 reads the digest as
	 * unsigned, and %032x restores leading zeros. For example, a digest starting with byte 0x0a
	 * still gives 32 characters beginning "0a".
	 */
	private static String md5(String msg) throws ApplicationException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new ApplicationException(e);
		}
		digest.reset();
		byte[] messageDigest = null;
		try {
			messageDigest = digest.digest(msg.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new ApplicationException(e);
		}
		BigInteger number = new BigInteger(1, messageDigest);
		return String.format("%1$032x", number);
	}

	/**
	 * Returns the raw answer body, or null when offline; callers read that null as "no network".
	 * Protocol and I/O errors become ConnectionException, and parse errors become
	 * ApplicationException.
	 */
	private String executeRequest(String requestType, Map<String, Object> data) throws ApplicationException,
			ConnectionException {
		if (!isOnline())
			return null;
		// The request type is appended to the chosen base address, which is read anew on each call
		// so a CHANGE_SERVER answer takes effect on the next request.
		HttpPost httpPost = new HttpPost(settings.getString(SERVER_BASE_ADDRESS_KEY, System.getProperty(SERVICE_URL_KEY, BASE_URL)) + requestType);
		httpPost.getParams().setParameter("http.socket.timeout", 15000);
		try {
			UrlEncodedFormEntity en = new UrlEncodedFormEntity(createBaseRequestWithData(requestType, data), HTTP.UTF_8);
			httpPost.setEntity(en);
		} catch (UnsupportedEncodingException e1) {
			throw new ApplicationException(e1);
		}
		String result;
		try {
			// The body is parsed here only to read fail_type; callers parse the returned text
			// again.
			result = EntityUtils.toString(client.execute(httpPost).getEntity());
			JSONObject obj = createJSONObject(result);
			String failType = checkForRequestFail(obj);
			// on a not-logged-in failure, log in again with the stored hash and resend
			if(failType.equals("not_logged_in")){
				// loginWithHash goes through this method itself, so the re-login is a nested
				// request. The resend happens even after a failed login and the logout broadcast,
				// and its answer replaces result without a status check.
				if(isLoginPresent()){
					if(!loginWithHash()){
						LocalBroadcastManager.getInstance(SMSGroup.getAppContext()).sendBroadcast(new Intent(SMSGroup.APPLICATION_ACTION_LOGOUT));
					}
					// A new entity is built for the resend, so request_id and sent_at carry the
					// time of the second send.
					httpPost.setEntity(new UrlEncodedFormEntity(createBaseRequestWithData(requestType, data), HTTP.UTF_8));
					result = EntityUtils.toString(client.execute(httpPost).getEntity());
				}
			}
		} catch (ParseException e) {
			throw new ApplicationException(e);
		} catch (ClientProtocolException e) {
			throw new ConnectionException(e);
		} catch (IOException e) {
			throw new ConnectionException(e);
		} catch (JSONException e) {
			throw new ApplicationException(e);
		} catch (RuntimeException e) {
			Log.e(TAG, "executeRequest: RuntimeException", e);
			throw e;
		}
		return result;
	}
	
	/**
	 * Returns an empty string for a null object or a missing fail_type, so callers can compare
	 * with equals without a null check.
	 */
	private String checkForRequestFail(JSONObject obj) throws JSONException {
		if(obj == null) return "";
		return obj.optString("fail_type");
	}

	private String executeRequest(String requestType) throws ApplicationException, ConnectionException {
		return executeRequest(requestType, null);
	}
	
	
	/**
	 * A null input gives a null output, which carries the offline case onward. Malformed text
	 * becomes ApplicationException.
	 */
	private static JSONObject createJSONObject(String jsonString) throws ApplicationException {
		try {
			return jsonString == null ? null : new JSONObject(jsonString);
		} catch (JSONException e) {
			throw new ApplicationException(e);
		}
	}

	/**
	 * Returns the raw JSON text unparsed, or null when offline.
	 */
	public String preLoginCheck(String phoneNr) throws ApplicationException, ConnectionException {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("phone_nr", phoneNr);
		return executeRequest(REQUEST_TYPE_PRE_LOGIN_CHECK, values);
	}

	/**
	 * Logs in with the cached phoneNr and hash. On status ok it stores the answer's entries; the
	 * stored credentials themselves are not rewritten here.
	 */
	public boolean loginWithHash() throws ApplicationException, ConnectionException {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("phone_nr", phoneNr);
		values.put("pwd_hash", hash);
		String result = executeRequest(REQUEST_TYPE_LOGIN, values);
		JSONObject jsonResp = createJSONObject(result);
		if (isResultOk(jsonResp)) {
			processResult(result);
			return true;
		}
		return false;
	}
	
	/**
	 * On success it stores the phone number. The hash comes from the answer's RANDSTR-LOGIN entry,
	 * which processResult saves through processRandomStringLogin.
	 */
	public boolean loginWithRandomString(String number, String randomString) throws ApplicationException, ConnectionException {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("phone_nr", number);
		values.put("randstr", randomString);
		String result = executeRequest(REQUEST_TYPE_RANDSTR_LOGIN, values);
		JSONObject jsonResp = createJSONObject(result);
		if (isResultOk(jsonResp)){
			settings.edit().putString(PHONE_NR_KEY, number).commit();
			phoneNr = number;
			processResult(result);
			return true;
		}
		return false;
	}
	
	/**
	 * Three-way result used by many methods below: null when offline and no answer exists, true
	 * for status ok, false otherwise.
	 */
	public Boolean sendFeedback(Map<String, Object> values) throws ApplicationException, ConnectionException {
		JSONObject resp = createJSONObject(executeRequest(REQUEST_TYPE_FEEDBACK, values));
		if (isResultOk(resp))
			return true;
		return resp == null ? null : false;
	}

	/**
	 * Hashes locally and sends only the hash. The credentials are stored and cached only after
	 * status ok, so a failed attempt leaves the previous login in place.
	 */
	public Boolean login(String phoneNr, String password) throws ApplicationException, ConnectionException {
		String newHash = md5(phoneNr + "iphonejs" + password);
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("phone_nr", phoneNr);
		values.put("pwd_hash", newHash);
		String result = executeRequest(REQUEST_TYPE_LOGIN, values);
		JSONObject jsonResp = createJSONObject(result);
		if (isResultOk(jsonResp)) {
			settings.edit()
				.putString(PHONE_NR_KEY, phoneNr)
				.putString(HASH_KEY,newHash)
				.commit();
			this.phoneNr = phoneNr;
			this.hash = newHash;
			processResult(result);
			return true;
		}
		return jsonResp == null ? null : false;
	}

	/**
	 * Sends only the fields whose argument is not null. A password change sends the old password
	 * with both new entries.
	 */
	public Boolean updateAccountData(String name, String password, String npassword1, String npassword2, String email)
			throws ApplicationException, ConnectionException {
		boolean updatePassword = false;
		Map<String, Object> values = new HashMap<String, Object>();
		if (name != null){
			values.put("alias", name);
		}
		if (password != null){
			values.put("oldpwd", password);
			values.put("npwd1", npassword1);
			values.put("npwd2", npassword2);
			updatePassword = true;
		}
		if (email != null){
			values.put(USER_EMAIL_KEY, email);
		}

		String result = executeRequest(REQUEST_TYPE_UPDATE_ACCOUNT, values);
		JSONObject jsonObject = createJSONObject(result);
		
		// null when the device is offline
		if (jsonObject == null) {
			return null;
		}
		else if (isResultOk(jsonObject)) {
			// The new hash is built from the cached phoneNr and npassword1. Both the field and the
			// preference are updated, so later hash logins and isCurrentPassword use it.
			if(updatePassword){
				String newHash = md5(phoneNr + "iphonejs" + npassword1);
				this.hash = newHash;
				settings.edit().putString(HASH_KEY, newHash).commit();
			}
			return true;
		}
		return false;
	}
	

	/**
	 * Each map entry is sent as value(key); key "4790000000" with value "Kim" gives
	 * "Kim(4790000000)". Returns null when offline, when status is not ok, or when the data holds
	 * no CREATED-GROUP entry.
	 */
	public CreateGroupResponse createGroup(String phoneNr, String groupName, String alias, Map<String, String> users, String randomString) throws ApplicationException, ConnectionException {
		HashMap<String, Object> values = new HashMap<>();
		values.put("phone_nr", phoneNr);
		values.put("group_name", groupName);
		values.put("nickname", alias);
		values.put("randstr", randomString);
		JSONArray usrArray = new JSONArray();
		for (Map.Entry<String, String> u : users.entrySet()) {
			usrArray.put(u.getValue() + "(" + u.getKey() + ")");
		}
		values.put("users", usrArray);
		String result = executeRequest(REQUEST_TYPE_CREATE_GROUP, values);
		JSONObject obj = createJSONObject(result);
		if(isResultOk(obj)){
			try {
				JSONArray data = obj.getJSONArray(DATA);
				for (int i = 0; i < data.length(); i++) {
					JSONObject object = data.getJSONObject(i);
					if(object.getString(TYPE).equals("CREATED-GROUP")){
						JSONObject o = object.getJSONObject(DATA);
						String reply = o.getString("reply");
						if(reply.toLowerCase().equals("group_created")){
							// Only a successful creation carries the service number and group id
							// from the answer.
							return new CreateGroupResponse(true, reply, -1, true, o.getString("service_nr"), o.getString("group_id"));
						} else if(reply.toLowerCase().equals("already_member_of_max_groups")){
							// an amount of 0 is reported with the fourth flag cleared
							return o.getInt("amount") == 0 ? new CreateGroupResponse(false, reply, o.getInt("amount"), false, null, null)
									: new CreateGroupResponse(false, reply, o.getInt("amount"), true, null, null);
						} else {
							return new CreateGroupResponse(false, reply, -1, true, null, null);
						}
					}
				}
			} catch (JSONException e) {
				throw new ApplicationException(e);
			}
		}
		return null;
	}
	
	/**
	 * Sends invitees with the same value(key) encoding as createGroup. Returns null offline,
	 * otherwise whether status is ok.
	 */
	public Boolean addUsersToGroup(String groupId, Map<String, String> users) throws ApplicationException, ConnectionException {
		HashMap<String, Object> values = new HashMap<>();
		values.put("group_id", groupId);
		JSONArray usrArray = new JSONArray();
		for (Map.Entry<String, String> u : users.entrySet()) {
			usrArray.put(u.getValue() + "(" + u.getKey() + ")");
		}
		values.put("users", usrArray);
		JSONObject obj = createJSONObject(executeRequest(REQUEST_TYPE_INVITE, values));
		return obj != null ? isResultOk(obj) : null;
	}
	
	/**
	 * The caller's map goes out unchanged as the data object.
	 */
	public Boolean updateGroupSettings(Map<String, Object> map) throws ApplicationException, ConnectionException {
		JSONObject obj = createJSONObject(executeRequest(REQUEST_TYPE_UPDATE_SETTINGS_FOR_GROUP, map));
		return obj != null ? isResultOk(obj) : null;
	}
	
	/**
	 * Hex of the IEEE bit pattern of a random double in [0,1). For example, 0.5 gives
	 * "3fe0000000000000". The string has at most 16 digits, since toHexString drops leading zeros.
	 */
	public String getRandomString() {
		return Long.toHexString(Double.doubleToLongBits((new SecureRandom()).nextDouble()));
	}

	/**
	 * Returns the reply of the first PWD-REQUEST entry, or the top-level result field when there
	 * is none. Null means offline or a non-ok status. A missing result field throws
	 * ApplicationException.
	 */
	public String requestPassword(String phoneNr) throws ApplicationException, ConnectionException {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("phone_nr", phoneNr);
		JSONObject obj = createJSONObject(executeRequest(REQUEST_TYPE_GET_PWD, values));
		try {
		if(isResultOk(obj)){
			JSONArray data = obj.getJSONArray(DATA);
			
			for (int i = 0; i < data.length(); i++) {
				JSONObject object = data.getJSONObject(i);
				if(object.getString(TYPE).equals("PWD-REQUEST")){
					JSONObject o = object.getJSONObject(DATA);
					return o.getString("reply");
				}
			}
			// no PWD-REQUEST entry: return the result field
			return obj.getString("result");
		}
		return null; 
		} catch (JSONException e) {
			throw new ApplicationException(e);
		}
	}

	/**
	 * Clears every preference in the file, not only the credentials: alias, email, server address
	 * and GPS rate go as well. It then asks ConnectionAdapter to clean user data. Any failure is
	 * logged and reported as false.
	 */
	public boolean logout() throws ApplicationException, ConnectionException {
		try{
			client = getConnectionClient(); // a fresh client drops the session
			phoneNr = null;
			hash = null;
			settings.edit().clear().commit();
			ConnectionAdapter.getInstance().cleanUserData();
		}catch(Exception e){
			Log.w(TAG, e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * olderThan is sent as the "to" field, so a caller can page back through one group's messages.
	 */
	public void syncMessages(String groupId, String olderThan) throws ApplicationException, ConnectionException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("group_id", groupId);
		map.put("to", olderThan);
		processResult(executeRequest(REQUEST_TYPE_GET_MSGS, map));
	}

	public void syncMessages(String groupId) throws ApplicationException, ConnectionException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("group_id", groupId);
		processResult(executeRequest(REQUEST_TYPE_GET_MSGS, map));
	}
	
	public String getServer() throws ApplicationException, ConnectionException {
		return executeRequest(REQUEST_TYPE_GET_SERVER);
	}

	/**
	 * request_id is the time in milliseconds, and sent_at is the same time in whole seconds. For
	 * example, 5999 ms gives a sent_at of 5.
	 */
	private static List<NameValuePair> createBaseRequestWithData(String requestType, Map<String, Object> data)
			throws ApplicationException {
		List<NameValuePair> result = new ArrayList<NameValuePair>();
		Date date = new Date();
		result.add(new BasicNameValuePair("request_id", "" + date.getTime()));
		result.add(new BasicNameValuePair("version", VERSION));
		result.add(new BasicNameValuePair("request_type", requestType));
		
		// seconds since epoch
		result.add(new BasicNameValuePair("sent_at", "" + date.getTime()/1000));
		// A non-empty map adds a second data pair after this empty one, carrying the map's JSON
		// text.
		result.add(new BasicNameValuePair("data", "")); //default empty value
		if (data != null && data.size() > 0) {
			// Map values that are already JSONArray objects, such as users, stay arrays in the
			// JSON text.
			JSONObject jsonData = new JSONObject(data);
			result.add(new BasicNameValuePair("data", jsonData.toString()));
		}
		result.add(new BasicNameValuePair("locale", LOCALE));

		return result;
	}

	/**
	 * Each value is sent as its String.valueOf text. The timestamp is the location's own fix time,
	 * not the time of sending.
	 */
	private static List<NameValuePair> createGpsUpdateRequest(String phoneNr, String hashp, Double latitude, Double longitude, float accuracy, long datetime)
			throws ApplicationException {
		ArrayList<NameValuePair> request = new ArrayList<NameValuePair>();
		request.add(new BasicNameValuePair("phone_nr", phoneNr));
		request.add(new BasicNameValuePair("hashp", hashp));
		request.add(new BasicNameValuePair("lat", String.valueOf(latitude)));
		request.add(new BasicNameValuePair("lon", String.valueOf(longitude)));
		request.add(new BasicNameValuePair("accuracy", String.valueOf(accuracy)));
		request.add(new BasicNameValuePair("timestamp", String.valueOf(datetime)));
	
		return request;
	}
	
	/**
	 * Returns the carrier from the first CARRIER entry on status ok, or null if there is none. For
	 * a non-ok answer it returns the fail_type, which may be empty. Offline it returns null.
	 */
	public String getCarrier(String phoneNr) throws ApplicationException, ConnectionException {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("phone_nr", phoneNr);
		JSONObject obj = createJSONObject(executeRequest(REQUEST_TYPE_GET_CARRIER, values));
		try {
			if(isResultOk(obj)){
				JSONArray data = obj.getJSONArray(DATA);
				for (int i = 0; i < data.length(); i++) {
					JSONObject object = data.getJSONObject(i);
					if(object.getString(TYPE).equals("CARRIER")){
						JSONObject o = object.getJSONObject(DATA);
						return o.getString("carrier");
					}
				}
			}
			else if(obj != null){
				return checkForRequestFail(obj);
			}
		
			return null; 
		} catch (JSONException e) {
			throw new ApplicationException(e);
		}
	}

	/**
	 * A null object gives false. An object with no status field throws, so it becomes
	 * ApplicationException rather than false.
	 */
	private boolean isResultOk(JSONObject obj) throws ApplicationException {
		try {
			return obj != null && obj.getString("status") != null && obj.getString("status").equals("ok");
		} catch (JSONException e) {
			throw new ApplicationException(e);
		}
	}

	/**
	 * Looks first for a cached file named groupId-mmsId. Only when that is missing does it request
	 * the MMS, which processResult writes to disk. Returns null offline or when no file results.
	 */
	public Uri getMMS(String id, String group_id) throws ApplicationException, ConnectionException {
		Uri fileLocation = getLocalMMS(group_id + "-" + id);
		if (fileLocation == null) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("mms_id", id);
			map.put("group_id", group_id);
			String result = executeRequest(REQUEST_TYPE_GET_MMS, map);
			JSONObject json = createJSONObject(result);
			if (isResultOk(json)) {
				processResult(result);//result is now stored immediateley
				// Re-read from disk, since processMMS wrote the file under the same groupId-mmsId
				// name. It stays null if the answer held no MMS or the write failed.
				fileLocation = getLocalMMS(group_id + "-" + id);
			} else if (result == null) {
				return null;
			} else {
				fileLocation = null;
			}
		}
		return fileLocation;
	}

	/**
	 * Returns a file URI only when storage is mounted read-write and the named file exists inside
	 * the mms folder. Read-only or missing media gives null, even for files already there.
	 */
	public Uri getLocalMMS(String filename) {
		String state = Environment.getExternalStorageState();

		Uri result = null;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + MMS_ROOT_DIR);
			File file = new File(dir, filename);
			try {
				// The canonical containment check turns away names such as "../x" that would
				// resolve outside the mms folder.
				if (file.isFile() && isInDirectory(dir, file)) {
					result = Uri.fromFile(file);
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
		}
		return result;
	}

	/**
	 * Returns true after writing, and false when storage is not mounted writable. A name that
	 * resolves outside the mms folder throws IOException before anything is created.
	 */
	private Boolean writeMMS(String id, String base64image) throws IOException {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Decoding happens first, so malformed base64 fails before any folder or file is
			// touched.
			byte[] raw = Base64.decode(base64image);
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + MMS_ROOT_DIR, id);
			File direct = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + MMS_ROOT_DIR);
			// The check runs before mkdirs; canonical paths also work for files and folders that
			// do not exist yet.
			if (!isInDirectory(direct, file))
				throw new IOException("Invalid MMS file name: " + id);
			if (!direct.exists())
				direct.mkdirs();
			// createNewFile does nothing for an existing file; the stream then overwrites it from
			// the start.
			file.createNewFile();
			FileOutputStream fs = new FileOutputStream(file);
			try {
				fs.write(raw);
			} finally {
				fs.close();
			}
			return true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
		}
		return false;
	}

	/**
	 * The appended separator stops a sibling with a longer name from matching. For example, dir
	 * /s/mms and file /s/mms2/a give "/s/mms2/a", which does not start with "/s/mms/".
	 */
	private static boolean isInDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * A null result is ignored. Each data entry is routed by its type field, and an unknown type
	 * is skipped. After the loop, a full group list deletes local groups whose ids were not
	 * returned.
	 */
	private void processResult(String result, boolean wasGroupRequest) throws ApplicationException {
		if (result == null)
			return;
		try {
			JSONObject obj = new JSONObject(result);
			// A failed status still falls through to the data loop. processFailedRequest may
			// either throw an unchecked exception, which ends processing, or re-login.
			if (!isResultOk(obj))
				processFailedRequest(obj);
			if (!obj.isNull(DATA)) {
				JSONArray data = obj.getJSONArray(DATA);
				ArrayList<Long> groupIds = null;
				for (int i = 0; i < data.length(); i++) {
					JSONObject o = data.getJSONObject(i);
					if (o.getString(TYPE).equals("GROUP")) {
						// Holds the row ids returned by the group inserts. removeDeletedEntries
						// matches them against the id column.
						if (groupIds == null) groupIds = new ArrayList<Long>();
						groupIds.add(processGroupData(o.getJSONObject(DATA)));
					}
					if (o.getString(TYPE).equals("USER")) {
						processGroupUserData(o.getJSONObject(DATA));
					}
					if (o.getString(TYPE).equals("MSG")) {
						processMessageData(o.getJSONObject(DATA));
					}
					if (o.getString(TYPE).equals("USERDATA")) {
						processAccountData(o.getJSONObject(DATA));
					}
					if (o.getString(TYPE).equals("CHANGE_SERVER")) {
						processChangeServer(o.getJSONObject(DATA));
					}
					if (o.getString(TYPE).equals("NEWS")) {
						processNews(o.getJSONObject(DATA));
					}
					if (o.getString(TYPE).equals("RANDSTR-LOGIN")) {
						processRandomStringLogin(o.getJSONObject(DATA));
					}
					if (o.getString(TYPE).equals("MMS")) {
						processMMS(o.getJSONObject(DATA));
					}
					if (o.getString(TYPE).equals("CHANGE-SERVER")) {
						// not handled
					}
					if (o.getString(TYPE).equals("PLACE")){
						processPlace(o.getJSONObject(DATA));
					}
					if (o.getString(TYPE).equals("GROUPNUMBERS")){
						processGroupNumbers(o.getJSONArray(DATA));
					}
					if (o.getString(TYPE).equals("SUPPORTED-COUNTRIES")){
						processSupportedCountries(o.getJSONArray(DATA));
					}
				}
				// Skipped when no GROUP entry came, because removeDeletedEntries needs at least
				// one id. Also skipped for single-group requests.
				if(groupIds != null && groupIds.size() > 0 && !wasGroupRequest)
					removeDeletedEntries("smsgroup", groupIds);
			}

		} catch (JSONException e) {
			throw new ApplicationException(e);
		}
	}
	
	/**
	 * Upserts each country row, then rebuilds the number formatters so newly enabled countries
	 * apply at once.
	 */
	private void processSupportedCountries(JSONArray jsonArray) throws ApplicationException {
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject o = jsonArray.getJSONObject(i);
			insertWithOnConflictCompatibility("country",
					null, ConnectionAdapter.getValuesFromJsonObject(o, Country.COLUMNS));
			}
			setupLocalizedSettings();
			
		} catch (JSONException e) {
			throw new ApplicationException(e);
		}
	}

	// rebuilds the number formatters from the enabled countries
	public void setupLocalizedSettings(){
		NumberUtils.clearFormatters();
		
		// Only rows with enabled = 1 are read. Their code, ccode, validator and formatter columns
		// build each formatter.
		Cursor cursor = ConnectionAdapter.getConnection().rawQuery("select * from country where enabled = 1", null);
		
		while(cursor.moveToNext()){
			try{
			RegexNumberFormatter formatter = new RegexNumberFormatter(cursor.getString(cursor.
					getColumnIndex("code")), 
					cursor.getInt(cursor.
							getColumnIndex("ccode")), 
							cursor.getString(cursor.
									getColumnIndex("validator")), 
									cursor.getString(cursor.
											getColumnIndex("formatter")));
			NumberUtils.addFormatter(formatter);
			} catch(Exception e){
				Log.e(TAG, e.getMessage(), e);
				SMSGroup.sendErrorReport(e, SMSGroup.getAppContext(), "code:01 - error setting up validators");
			}
		}

		cursor.close();
		
			// Runs after the formatter set is rebuilt, so the own number is applied to the fresh
			// formatters.
			if(phoneNr != null)
				NumberUtils.setupWithNumber(phoneNr);
			

	}
	
	/**
	 * Replaces the list's contents in place, keeping the same list object across updates.
	 */
	private void processGroupNumbers(JSONArray data) throws ApplicationException {
		try{
			if(groupNumbers == null){
				groupNumbers = new ArrayList<String>();
			}
			else{
				groupNumbers.clear();
			}
			for (int i = 0; i < data.length(); i++) {
				groupNumbers.add(data.getString(i));
			}
		} catch(JSONException e){
			Log.e(TAG, e.getMessage(), e);
			throw new ApplicationException(e);
		}
	}
	
	/**
	 * Null until the first GROUPNUMBERS entry arrives. getGroupNumbers hands out this same list,
	 * so holders see later replacements.
	 */
	private ArrayList<String> groupNumbers;

	/**
	 * The row id is the md5 of timestamp-group_id-user_id, so a place with the same triple
	 * replaces the stored row instead of adding a duplicate.
	 */
	private String processPlace(JSONObject jsonObject) throws ApplicationException {
		try{
			ContentValues cv = ConnectionAdapter.getValuesFromJsonObject(jsonObject, Place.COLUMNS);
			String id = md5(jsonObject.getString("timestamp") + "-"
							+ jsonObject.getString("group_id") + "-"
							+ jsonObject.getString("user_id"));
			cv.put("id", id);
			insertWithOnConflictCompatibility("place", null, cv);
			return id;
		} catch(JSONException e){
			Log.e(TAG, e.getMessage(), e);
			throw new ApplicationException(e);
		}	
	}
	/**
	 * An entry whose type is "not supported" is ignored. Otherwise the base64 data is written as
	 * groupId-mmsId; write errors are only logged.
	 */
	private void processMMS(JSONObject jsonObject) throws JSONException {
		String type = jsonObject.getString(TYPE);
		if (type != null && type.equals("not supported")) {
			return;
		}
		String mms_id = jsonObject.getString("mms_id");
		String group_id = jsonObject.getString("group_id");
		String file = jsonObject.getString(DATA);
		try {
			writeMMS(group_id + "-" + mms_id, file);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(),e);
		}
	}

	private void processResult(String result) throws ApplicationException {
		processResult(result, false);
	}

	/**
	 * Saves the hash issued after a random-string login in both the field and the preference.
	 */
	private void processRandomStringLogin(JSONObject jsonObject) throws ApplicationException {
		try {
			hash = jsonObject.getString("md5_hash");
			settings.edit().putString(HASH_KEY, hash).commit(); 
		} catch (JSONException e) {
			throw new ApplicationException(e);
		}
	}

	private void removeDeletedEntries(String table, ArrayList<?> items) {
		// remove rows whose id is not in the received list
        StringBuilder builder = new StringBuilder(); 
        builder.append('(');
        for (int i = 0; i < items.size(); i++) {
            builder.append('?');
            builder.append(',');
        }
        // The trailing comma and the rest are replaced by ");". For three items, "(?,?,?," becomes
        // "(?,?,?);".
        builder.replace(builder.lastIndexOf(","), builder.length(), ");");
        // The table name is joined into the SQL text, while the ids are bound as arguments in list
        // order.
        ConnectionAdapter.getConnection().execSQL("delete from " + table + " where id not in " +  builder.toString(), items.toArray());
	}

	/**
	 * A missing fail_type is only logged. error_during_request and wrong_credentials throw
	 * RuntimeException, which escapes processResult and its callers. not_logged_in triggers a
	 * stored-credential login whose failures are ignored.
	 */
	private void processFailedRequest(JSONObject result) {
		try {
			String type = result.getString("fail_type");
			if (type == null) {
				return;
			}
			if (type.equals("error_during_request")) {
				throw new RuntimeException("Failed server request:"+type);
			}
			if (type.equals("wrong_credentials")) {
				throw new RuntimeException("Failed server request:"+type);
			}
			if (type.equals("not_logged_in")) {
				try {
					login(); // log in again with the stored credentials
				} catch (ApplicationException e) {
				} catch (ConnectionException e) {
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
	}

	/**
	 * Upserts one member row and returns its row id.
	 */
	private long processGroupUserData(JSONObject user) throws ApplicationException {
		try{
			return insertWithOnConflictCompatibility("smsgroup_user", 
					null, ConnectionAdapter.getValuesFromJsonObject(user, User.COLUMNS));
		} catch (JSONException e){
			Log.e(TAG, user.toString(), e);
			throw new ApplicationException(e);
		}
	}

	/**
	 * First deletes the group's local members that are absent from the users array. It then merges
	 * the settings object over the top-level values, so a column present in both takes the
	 * settings value, and upserts the group. Returns the row id.
	 */
	private long processGroupData(JSONObject data) throws ApplicationException {
		try {
			ContentValues val = ConnectionAdapter.getValuesFromJsonObject(data, Group.COLUMNS);
			JSONArray users = data.getJSONArray("users");
			List<String> ids = new ArrayList<String>();
			for (int i = 0; i < users.length(); i++) {
				ids.add(users.getJSONObject(i).getString("id"));
			}
			String groupId = data.getString("id");
			removeUsersNotInGroup(groupId, ids);
			JSONObject settings = data.getJSONObject("settings");
			val.putAll(ConnectionAdapter.getValuesFromJsonObject(settings, Group.COLUMNS));
			
			return insertWithOnConflictCompatibility("smsgroup", null, val);
		} catch (JSONException e){
			Log.e(TAG, data.toString(), e);
			throw new ApplicationException(e);
		}
	}
	
	/**
	 * Placeholder order matches args: the group id first, then one "?" per user id.
	 */
	private void removeUsersNotInGroup(String groupid, List<String> userIds) {
        StringBuilder builder = new StringBuilder(); 
        List<Object> args = new ArrayList<Object>();
        args.add(groupid);
        builder.append('(');
        for (String id:userIds) {
            builder.append('?');
            builder.append(',');
            args.add(id);
        }
        // The last comma is dropped only when ids exist. With no ids the text is "();", so no id
        // is excluded and every member row of the group is deleted.
        builder.replace(builder.length() - (userIds.isEmpty() ? 0 : 1), builder.length(), ");");
        ConnectionAdapter.getConnection().
        execSQL("delete from smsgroup_user where group_id=? and id not in " +  builder.toString(), args.toArray());
	}

	/**
	 * Upserts one message, so a message received again replaces the stored row.
	 */
	private void processMessageData(JSONObject data) throws ApplicationException {
		try{
			insertWithOnConflictCompatibility("message", 
					null, ConnectionAdapter.getValuesFromJsonObject(data, Message.COLUMNS));
		} catch (JSONException e){
			Log.e(TAG, data.toString(), e);
			throw new ApplicationException(e);
		}
	}
	
	/**
	 * Every upsert in this class goes through here. Above API 7 it is a single insert with
	 * CONFLICT_REPLACE. Older versions try a plain insert and fall back to replace on a constraint
	 * error. Returns the new row id.
	 */
	private long insertWithOnConflictCompatibility(String table, String nullColumnHack, ContentValues values) {
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){
			return ConnectionAdapter.getConnection().insertWithOnConflict(table, 
					nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
		else{
			try{
				return ConnectionAdapter.getConnection().insertOrThrow(table, 
						nullColumnHack, values);
			}catch(SQLException e){
				return ConnectionAdapter.getConnection().replace(table, nullColumnHack, values);
			}
		}
	}

	/**
	 * Copies alias, email and id into the preferences. A null or missing field removes the key,
	 * since putString with null acts as a removal.
	 */
	private void processAccountData(JSONObject user) throws ApplicationException {
		SharedPreferences.Editor ed = settings.edit();
		if (user.isNull(USER_ALIAS_KEY)) {
			// The null branches commit at once; the final commit writes whichever values were set.
			ed.putString(USER_ALIAS_KEY, null).commit();
		} else {
			try {
				ed.putString(USER_ALIAS_KEY, user.getString(USER_ALIAS_KEY));
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
				throw new ApplicationException(e);
			}
		}
		if (user.isNull(USER_EMAIL_KEY)) {
			ed.putString(USER_EMAIL_KEY, null).commit();
		} else {
			try {
				ed.putString(USER_EMAIL_KEY, user.getString(USER_EMAIL_KEY));
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
				throw new ApplicationException(e);
			}
		}
		if (user.isNull(USER_ID_KEY)) {
			ed.putString(USER_ID_KEY, null).commit();
		} else {
			try {
				ed.putString(USER_ID_KEY, user.getString(USER_ID_KEY));
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
				throw new ApplicationException(e);
			}
		}
		ed.commit();
	}

	/**
	 * Stores the new base address, which overrides the system property and BASE_URL for every
	 * later request until logout clears it. An entry without base_addr throws RuntimeException.
	 */
	private void processChangeServer(JSONObject server) throws ApplicationException {
		if (server.isNull(SERVER_BASE_ADDRESS_KEY)) {
			throw new RuntimeException("Service has no server");
		}
		try {
			settings.edit().putString(SERVER_BASE_ADDRESS_KEY, server.getString(SERVER_BASE_ADDRESS_KEY)).commit();
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
			throw new ApplicationException(e);
		}
	}

	private void processNews(JSONObject news) throws ApplicationException {
		try{
			insertWithOnConflictCompatibility("news", null, 
					ConnectionAdapter.getValuesFromJsonObject(news, News.COLUMNS));
		} catch(JSONException e){
			Log.e(TAG, news.toString(), e);
			throw new ApplicationException(e);
		}
	}

	
	/**
	 * The getters below read the preferences, not the cached fields, so they reflect the last
	 * committed values.
	 */
	public String getUserEmail(){
		return settings.getString(USER_EMAIL_KEY, null);
	}
	
	public String getUserNickname(){
		return settings.getString(USER_ALIAS_KEY, null);
	}
	
	public String getUserPasswordHash(){
		return settings.getString(HASH_KEY, null);
	}

	/**
	 * Hashes the given password with the cached phone number and compares it to the cached hash;
	 * no request is made.
	 */
	public boolean isCurrentPassword(String pw) throws ApplicationException{
		return md5(phoneNr + "iphonejs" + pw).equals(hash);
	}
	
	public String getUserPhoneNr(){
		return settings.getString(PHONE_NR_KEY, null);
	}

	/**
	 * Null offline. On status ok it deletes the matching member row locally, and false leaves
	 * local data unchanged.
	 */
	public Boolean removeUser(String group_id, String phoneNumber) throws ApplicationException, ConnectionException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("group_id", group_id);
		map.put("phone_nr", phoneNumber);
		JSONObject json_result = createJSONObject(executeRequest(REQUEST_TYPE_DELETE_USER, map));
		if(json_result == null){
			return null;
		}
		else if(isResultOk(json_result)){
			ConnectionAdapter.getConnection().
				delete("smsgroup_user", "group_id=? and phone_nr=?", new String[]{group_id, phoneNumber});
			return true;
		}
		return false;
	}

	/**
	 * On status ok it deletes the group, its members and its messages from local storage.
	 */
	public Boolean leaveGroup(String id) throws ApplicationException, ConnectionException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("group_id", id);
		JSONObject json_result = createJSONObject(executeRequest(REQUEST_TYPE_LEAVE_GROUP, map));
		if(json_result == null){
			return null;
		}
		else if(isResultOk(json_result)){
			ConnectionAdapter.getConnection().
				delete("smsgroup", "id=?", new String[]{id});
			ConnectionAdapter.getConnection().
				delete("smsgroup_user", "group_id=?", new String[]{id});
			ConnectionAdapter.getConnection().
				delete("message", "group_id=?", new String[]{id});
			return true;
		}
		return false;
	}

	/**
	 * Uses the same local cleanup as leaveGroup after a REMOVE-GROUP request succeeds.
	 */
	public Boolean deleteGroup(String group_id) throws ApplicationException, ConnectionException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("group_id", group_id);
		JSONObject json_result = createJSONObject(executeRequest(REQUEST_TYPE_REMOVE_GROUP, map));
		if(json_result == null){
			return null;
		}
		else if(isResultOk(json_result)){
			ConnectionAdapter.getConnection().
				delete("smsgroup", "id=?", new String[]{group_id});
			ConnectionAdapter.getConnection().
				delete("smsgroup_user", "group_id=?", new String[]{group_id});
			ConnectionAdapter.getConnection().
				delete("message", "group_id=?", new String[]{group_id});
			return true;
		}
		return false;
	}

	/**
	 * Looks for a HASH-LOGIN entry. "created" stores the issued phone number and hash, configures
	 * number formatting and stores the answer's other entries. "not_yet" and "not_in_list" pass
	 * through unchanged; any other reply, a non-ok status or a missing entry gives "fail". Null
	 * means offline.
	 */
	public String hashLogin(String hash) throws ApplicationException, ConnectionException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("hash", hash);
		String res = executeRequest(REQUEST_TYPE_HASH_LOGIN, map);
		JSONObject json_result = createJSONObject(res);
		if(json_result == null){
			return null;
		}
		else if(isResultOk(json_result)){
			try {
				JSONArray array  = json_result.getJSONArray(DATA);
			
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					if(jsonObject.getString(TYPE).equals("HASH-LOGIN")){
			
						String reply = jsonObject.getJSONObject(DATA).getString("reply");
						if(reply.equals("created")){
							settings.edit()
								.putString(PHONE_NR_KEY, jsonObject.getJSONObject(DATA).getString("phone_nr"))
								.putString(HASH_KEY, jsonObject.getJSONObject(DATA).getString("md5_hash"))
								.commit();
							this.phoneNr = jsonObject.getJSONObject(DATA).getString("phone_nr");
							this.hash = jsonObject.getJSONObject(DATA).getString("md5_hash");
							NumberUtils.setupWithNumber(phoneNr);
							processResult(res);
							return "created";
						}
						if(reply.equals("not_yet")) return "not_yet";
						return reply.equals("not_in_list") ? "not_in_list" : "fail";
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
				throw new ApplicationException(e);
			}
			return "fail";
		} 
		return "fail";	
	}

	/**
	 * Returns the reply of the first data entry on status ok, and null offline or on failure.
	 */
	public String getRandomHash() throws ApplicationException, ConnectionException {
		
		JSONObject json_result = createJSONObject(executeRequest(REQUEST_TYPE_GET_HASH));
		if(isResultOk(json_result)){
			try {
				JSONArray jsonArray = json_result.getJSONArray(DATA);
				
				return jsonArray.getJSONObject(0).getJSONObject(DATA).getString("reply");
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
				throw new ApplicationException(e);
			}

		}
		return null;
	}

	/**
	 * Stores the interval in milliseconds and schedules the location scan. A negative value
	 * cancels it instead. The same intent and request code 0 make cancel match the alarm set
	 * earlier.
	 */
	public void setGpsUpdateRate(long time) {
		settings.edit().putLong(GPS_UPDATE_RATE_KEY, time).commit();
		AlarmManager man = (AlarmManager) SMSGroup.getAppContext().getSystemService(Context.ALARM_SERVICE);
		Intent myIntent = new Intent(SMSGroup.getAppContext(), LocationService.class);
		myIntent.setAction("locationScan");
		PendingIntent locationScan = PendingIntent.getService(SMSGroup.getAppContext(), 0, myIntent, 0);
		if(time < 0){
			man.cancel(locationScan);
		}
		else{
			// A trigger time of 0 lies in the past, so the first scan is due at once. Later scans
			// repeat at roughly the given interval, waking the device.
			man.setInexactRepeating(AlarmManager.RTC_WAKEUP, 0, time, locationScan);
		}
	}

	public long getGpsUpdateRate() {
		// -1 is the default when nothing is stored, so the constructor cancels the alarm until a
		// rate is set.
		return settings.getLong(GPS_UPDATE_RATE_KEY, -1);
	}
	
	public void syncPlaces(String group_id) throws ApplicationException, ConnectionException {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("group_id", group_id);
		String res = executeRequest(REQUEST_TYPE_GET_PLACES, values);
		JSONObject jsonRes = createJSONObject(res);
		if(isResultOk(jsonRes)) {
			// the answer holds all of this group's places: the stored ones are replaced by it
			ConnectionAdapter.getConnection().delete("place", "group_id=?", new String[]{group_id});
			processResult(res);
		}
	}
	
	/**
	 * Null offline. On status ok it resyncs the group's places, which replaces the local rows with
	 * the server's full list.
	 */
	public Boolean addPlace(String group_id, String locationName, Double latitude, Double longitude) throws ApplicationException, ConnectionException {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("group_id", group_id);
		values.put("label", locationName);
		values.put("lat", latitude);
		values.put("lon", longitude);
		JSONObject json_result = createJSONObject(executeRequest(REQUEST_TYPE_ADD_PLACE, values));
		if(json_result == null){
			return null;
		}
		else if(isResultOk(json_result)){			
			syncPlaces(group_id);
			return true;
		}
		return false;
	}
	
	/**
	 * place_id is sent as the place's timestamp field. On status ok the group's places are
	 * resynced.
	 */
	public Boolean removePlace(String group_id, String place_id) throws ApplicationException, ConnectionException {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("group_id", group_id);
		values.put("timestamp", place_id);
		JSONObject json_result = createJSONObject(executeRequest(REQUEST_TYPE_REMOVE_PLACE, values));
		if(json_result == null){
			return null;
		}
		else if(isResultOk(json_result)){			
			syncPlaces(group_id);
			return true;
		}
		return false;
	}
	
	
	/**
	 * Null offline, otherwise whether status is ok. On success the numbers reach getGroupNumbers
	 * through processResult.
	 */
	public Boolean syncGroupNumbers() throws ApplicationException, ConnectionException{
		String result = executeRequest(REQUEST_TYPE_GET_GROUP_NUMBERS);
		JSONObject json_result = createJSONObject(result);
		if(json_result == null){
			return null;
		}
		else if(isResultOk(json_result)){
			processResult(result);
			return true;
		}
		return false;
	}
	
	/**
	 * Null until a GROUPNUMBERS answer has been processed. It returns the live shared list, not a
	 * copy.
	 */
	public ArrayList<String> getGroupNumbers(){
		return groupNumbers;
	}

	/**
	 * Stores the countries only for an ok answer. Offline or on failure the existing country rows
	 * and formatters stay in place.
	 */
	public void syncSupportedCountries() throws ApplicationException, ConnectionException{
		String result = executeRequest(REQUEST_TYPE_GET_SUPPORTED_COUNTRIES);
		
		if(result  != null){
			JSONObject json_result = createJSONObject(result);
			if(isResultOk(json_result)){
				processResult(result);
			}
		}
	}
}
