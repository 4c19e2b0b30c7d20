/*
 * Declares the HTTP endpoints as a Retrofit interface. Each method returns a Call that the caller
 * must execute or enqueue, and Gson-mapped classes carry the bodies. A few calls use fixed paths
 * under /__api__, while most take a path argument that is placed before a suffix such as /state or
 * /interrogation.
 */
package com.dalvivik.connect.api;

import java.util.HashMap;
import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface AuthAPI {
	@GET("/__api__/Version")
	public Call<APIVersion> getAPIVersion();

	@POST("/__api__/logon")
	public Call<Logon> startLogon(@Body RequestBody body);
	
	@GET("/__api__/config/agents/{id}")
	public Call<Agent> getAgent(@Path("id") String id);
	
	@GET
	public Call<Logon> clientCertAuthentication(@Url String url);
	
	/**
	 * With encoded = true the path argument is inserted as given, so its slashes stay path
	 * separators instead of being percent-encoded; every path-taking method here does the same.
	 */
	@GET("{path}/state")
	public Call<ConnectionState> getConnectionState(@Path(value = "path",encoded = true) String path);
	
	@GET("{path}/bookmarks")
	public Call<ResponseBody> getBookmarks(@Path(value = "path",encoded = true) String path);
	
	@GET("/__api__/config/realms")
	public Call<List<Realm>> getRealms();
	
	/**
	 * The agentinfo resource uses a loose string-to-object map rather than a fixed class, both
	 * here and in postMicroInterrogation.
	 */
	@GET("{path}/agentinfo")
	public Call<HashMap<String,Object>> getMicroInterrogation(@Path(value = "path",encoded = true) String path);
	
	@GET("{path}/interrogation")
	public Call<Interrogation> getInterrogation(@Path(value = "path",encoded = true) String path);
	
	@PATCH("{path}/interrogation")
	public Call<Void> registerDeviceResult(@Path(value = "path",encoded = true) String path,
			@Body RegisterDeviceResult registerDeviceResult);
	
	@POST("{path}/interrogation")
	public Call<InterrogationResult> postInterrogation(@Path(value = "path",encoded = true) String path,
			@Body InterrogationResponse interrogationResponse);
	
	@POST("{path}/agentinfo")
	public Call<Void> postMicroInterrogation(@Path(value = "path",encoded = true) String path,
			@Body HashMap<String,Object> microInterrogation);
	
	@POST("{path}/authenticate")
	public Call<Authenticator> reqAuthentication(@Path(value = "path",encoded = true) String path,
			@Body AuthReply authReply);
	
	@GET("{path}/endpoints")
	public Call<List<TunnelConnection>> getTunnelConnections(@Path(value = "path",encoded = true) String path);
	
	@GET("{path}/license")
	public Call<LicenseState> getLicenseState(@Path(value = "path",encoded = true) String path);
	
	@POST("{path}/license")
	public Call<LicenseState> releaseLicense(@Path(value = "path",encoded = true) String path,
			@Body LicenseState licenseState);
	
	@DELETE("{path}/totp")
	public Call<Void> deregisterTotp(@Path(value = "path",encoded = true) String path);
	
	@GET("{path}/totp")
	public Call<Totp> getTotp(@Path(value = "path",encoded = true) String path);
	
	/**
	 * Sends DELETE to the path itself, with no suffix, and maps the reply to ELogon.
	 */
	@DELETE("{path}")
	public Call<ELogon> endLogon(@Path(value = "path",encoded = true) String path);
	
	@POST("{path}/totp/reset")
	public Call<Totp> resetTotp(@Path(value = "path",encoded = true) String path);
}
