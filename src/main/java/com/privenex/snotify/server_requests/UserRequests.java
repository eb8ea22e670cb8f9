/*
 * Sends the app's user-account requests to the server: registration, phone and email code
 * handling, login, profile update, user listing, push registration, photo upload and banner
 * lookup. Each method builds a list of name/value pairs, appends an endpoint path from ServerURLs
 * to ConnectionConfig.getEnvironment(), logs both, and passes them to RestClient.Execute with an
 * anonymous RestListener. That listener turns the raw response string into a CustomResponse for
 * the caller's RequestListener, or forwards the CustomError unchanged. sendCode yields a hashcode
 * that login takes as its code field; most later calls read mobile, prefix and hash code from
 * SessionInfo instead of taking them as parameters, so they send whatever SessionInfo holds at
 * call time. Exceptions thrown inside a try block that starts a call are turned into a CustomError
 * and reported through the same onError callback.
 */
package com.privenex.snotify.server_requests;

import android.provider.Settings;

import com.privenex.snotify.ConnectionConfig;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.Logger;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.RestClient;
import com.privenex.snotify.RestListener;
import com.privenex.snotify.ServerURLs;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.Utils;
import com.privenex.snotify.customObjects.PaginationParams;
import com.privenex.snotify.customObjects.User;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/** Clase que gestiona toda la logica referente a los usuarios*/
public class UserRequests{

	/**
	 * Log tag passed to every Logger call in this class, so every line these requests write can be
	 * filtered by this one value.
	 */
	private static String TAG = "UserRequests";
	/**
	 * 
	 * @param prefix - Sufijo de telefono (- 34 +)
	 * @param mobile - Telefono movil
	 * @param mail - Email Valido
	 * @param name ? - Solo se envia si es valido
	 * @param surname ? - Solo se envia si es valido
	 * @param listener
	 */
	public static void register(final String prefix,final String mobile,final String mail,final String name,final String surname,final RequestListener<User> listener) 
	{
		// The endpoint is resolved on each call, so a change to the environment applies from the
		// next request on.
		String url = ConnectionConfig.getEnvironment()	+ ServerURLs.REGISTER;
		// Every method in this class passes an empty header list; only the body pairs carry data.
		ArrayList<NameValuePair> request_headers	= new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> request_body 		= new ArrayList<NameValuePair>();
		request_body.add(new BasicNameValuePair("mobile", mobile));
		request_body.add(new BasicNameValuePair("prefix", prefix));
		request_body.add(new BasicNameValuePair("mail", mail));
		// Name and surname are added only when Utils.isValidString accepts them, so the key is
		// left out rather than sent with a rejected value; with name "Ana" and surname null the
		// body holds mobile, prefix, mail and name.
		if(Utils.isValidString(name))request_body.add(new BasicNameValuePair("name", name));
		if(Utils.isValidString(surname))request_body.add(new BasicNameValuePair("surname", surname));
		Logger.v(TAG, "Register URL: " + url);
		// ArrayList.toString prints each pair through its own toString, giving the logged body its
		// readable form.
		Logger.v(TAG, "Register BODY: " + request_body.toString());
		try 
		{
			// Registration is sent as a POST, like most requests here; login and listByNotifier
			// are the ones sent as GET.
			RestClient.Execute	(	RestClient.RequestMethod.POST, 
									url, 
									request_headers, 
									request_body, 
									new RestListener() 
									{
										@Override
										public void onComplete(String response) 
										{
											Logger.i(TAG, "Register RESPONSE: " + response);
											// Only the body string reaches onComplete, so the
											// response is built with SC_OK (200) no matter which
											// success code the server sent.
											User user = User.parseRestResponse(response);										
											listener.onComplete(new CustomResponse<User>(HttpStatus.SC_OK, user));
										}

										@Override
										public void onError(CustomError error) {
											// Errors from the REST layer reach the caller
											// unchanged, with no extra logging.
											listener.onError(error);
										}
									});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// The same -1, 3 error shape is built in every catch block here; the exception message
			// is its only variable part and may be null.
			CustomError c_error = new CustomError(-1,3,e.getMessage());
			listener.onError(c_error);
		}
	}
	
	/**Método usado para reenviar el código de autenticación al dispositivo
	 * 
	 * @param p_PhoneCompleteCode Código completo del país. (E.g.: +34)
	 * @param p_PhoneNumber Número de teléfono.
	 * @param p_RequestListener Escucha de los eventos de la petición.
	 */
	public static void resendCode(final String p_PhoneCompleteCode, final String p_PhoneNumber, final RequestListener p_RequestListener) 
	{
		// The listener is a raw RequestListener, so whatever type the caller declared, success
		// always delivers a CustomResponse<String>.
		ArrayList<NameValuePair> request_headers = new ArrayList<NameValuePair>();
		
		String url_petition = ConnectionConfig.getEnvironment() + ServerURLs.RESEND_CODE;

		ArrayList<NameValuePair> request_body = new ArrayList<NameValuePair>();
		// Phone number and prefix come from the parameters here, while resendEmailCode reads them
		// from SessionInfo.
		request_body.add(new BasicNameValuePair("mobile", p_PhoneNumber));
		request_body.add(new BasicNameValuePair("prefix", p_PhoneCompleteCode));
		
		Logger.v(TAG, "ResendCode URL: " + url_petition);
		Logger.v(TAG, "ResendCode BODY: " + request_body.toString());
		try 
		{
			RestClient.Execute	(	
									RestClient.RequestMethod.POST, 
									url_petition, 
									request_headers, 
									request_body, 
									new RestListener() 
									{
										@Override
										public void onComplete(String response) 
										{
											Logger.v(TAG, "ResendCode RESPONSE: " + response);
											// The server's reply is only logged; the caller
											// receives a status with no payload.
											p_RequestListener.onComplete(new CustomResponse<String>(HttpStatus.SC_OK));
										}

										@Override
										public void onError(CustomError error) 
										{
											Logger.v(TAG, "ResendCode ERROR: " + error.getStatusCode());
											//TODO Try again?
											p_RequestListener.onError(error);
										}
									});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			CustomError c_error = new CustomError(-1,3,e.getMessage());
			p_RequestListener.onError(c_error);
		}
	}
	
	/**
	 * Takes no arguments: the request is identified only by the session's mobile, prefix and hash
	 * code.
	 */
	public static void resendEmailCode(final RequestListener p_RequestListener) 
	{
		ArrayList<NameValuePair> request_headers = new ArrayList<NameValuePair>();
		
		String url_petition = ConnectionConfig.getEnvironment() + ServerURLs.RESEND_EMAIL_CODE;

		ArrayList<NameValuePair> request_body = new ArrayList<NameValuePair>();
		request_body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		request_body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		// The hash code is sent under the key code, the same key login and the other session-bound
		// calls use.
		request_body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));
		
		Logger.v(TAG, "ResendEmailCode URL: " + url_petition);
		Logger.v(TAG, "ResendEmailCode BODY: " + request_body.toString());
		try 
		{
			RestClient.Execute	(	
									RestClient.RequestMethod.POST, 
									url_petition, 
									request_headers, 
									request_body, 
									new RestListener() 
									{
										@Override
										public void onComplete(String response) 
										{
											Logger.v(TAG, "ResendEmailCode RESPONSE: " + response);
											// As with resendCode, success carries only the 200
											// status and the reply is not parsed.
											p_RequestListener.onComplete(new CustomResponse<String>(HttpStatus.SC_OK));
										}

										@Override
										public void onError(CustomError error) 
										{
											Logger.v(TAG, "ResendCode ERROR: " + error.getStatusCode());
											//TODO Try again?
											p_RequestListener.onError(error);
										}
									});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			CustomError c_error = new CustomError(-1,3,e.getMessage());
			p_RequestListener.onError(c_error);
		}
	}
	
	/**Método usado para enviar el código de autenticación para validar el teléfono
	 * @param p_PhoneCompleteCode Código completo del país. (E.g.: +34)
	 * @param p_PhoneNumber Número de teléfono.
	 * @param p_RequestListener Escucha de los eventos de la petición.
	 */
	public static void sendCode(final String p_PhoneCompleteCode,final String p_PhoneNumber,final String p_code,final RequestListener<String> p_RequestListener) 
	{
		ArrayList<NameValuePair> request_headers 	= new ArrayList<NameValuePair>();
		// Unlike resendCode, this body also carries the code the user typed, under the key code.
		ArrayList<NameValuePair> request_body		= new ArrayList<NameValuePair>();
		request_body.add(new BasicNameValuePair("mobile", p_PhoneNumber));
		request_body.add(new BasicNameValuePair("prefix", p_PhoneCompleteCode));
		request_body.add(new BasicNameValuePair("code", p_code));
		// The VALIDATE endpoint checks the code and, on success, returns the user's hashcode.
		String url = ConnectionConfig.getEnvironment()
					+ServerURLs.VALIDATE;
		Logger.i(TAG, "sendCode ULR: " + url);
		Logger.i(TAG, "SendCode BODY: " + request_body.toString());
		try 
		{
			RestClient.Execute	(	
									RestClient.RequestMethod.POST, 
									url, 
									request_headers, 
									request_body, 
									new RestListener() 
									{
										@Override
										public void onComplete(String p_response) 
										{
											Logger.i(TAG, "SendCode RESPONSE: " + p_response);
											// The hashcode stays null unless the reply holds a
											// user object with a hashcode field; both lookups are
											// guarded by has so a missing key does not throw.
											String hashcode 	= null;
											JSONObject jsob 	= null;
											try 
											{
												// A reply that is not valid JSON throws
												// JSONException, which is only printed, so the flow
												// falls through with hashcode still null.
												jsob = new JSONObject(p_response);
												if(jsob.has("user"))
												{
													// Example: {"user":{"hashcode":"abc"}} yields "abc";
													// {"user":{}} or {"error":1} leave hashcode null.
													JSONObject juser = jsob.getJSONObject("user");
													if(juser.has("hashcode"))hashcode=juser.getString("hashcode");
												}
											} 
											catch (JSONException e) 
											{
												e.printStackTrace();
											}
											// Success requires a string Utils.isValidString
											// accepts; otherwise the caller gets a CustomError
											// with the message "Wrong hashcode" even though the
											// HTTP call succeeded.
											if (Utils.isValidString(hashcode))
											{
												p_RequestListener.onComplete(new CustomResponse<String>(HttpStatus.SC_OK,hashcode));
											}
											// TODO manejar errores del servidor
											else p_RequestListener.onError(new CustomError(-1, 3, "Wrong hashcode"));
										}

										@Override
										public void onError(CustomError error) 
										{
											p_RequestListener.onError(error);
										}
									});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			CustomError c_error = new CustomError(-1,3,e.getMessage());
			p_RequestListener.onError(c_error);
		}
	}
	
	/**Metodo para hacer login con el hashcode y obtener el usuario*/
	public static void login(final String mobile_completeCode, final String hashcode, final String mobile_number,final RequestListener<User> p_RequestListener) 
	{
		// The hashcode parameter is expected to be the value sendCode delivered for the same
		// mobile and prefix.
		ArrayList<NameValuePair> request_headers 	= new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> request_body		= new ArrayList<NameValuePair>();
		// hashcode is sent as the code field. Later requests fill that same field from
		// SessionInfo.getHashCode().
		request_body.add(new BasicNameValuePair("code", hashcode));
		request_body.add(new BasicNameValuePair("mobile", mobile_number));
		request_body.add(new BasicNameValuePair("prefix", mobile_completeCode));
		// This url is used only for logging; the call below rebuilds the same string from the same
		// two parts.
		String url = ConnectionConfig.getEnvironment()
				+ServerURLs.LOGIN;
		Logger.i(TAG, "Login URL: "+ url);
		Logger.i(TAG, "Login BODY: " + request_body.toString());
		try 
		{
			// Login is sent as a GET with the same body pairs; how RestClient carries them for GET
			// is decided inside RestClient.
			RestClient.Execute	( 
								RestClient.RequestMethod.GET, 
								ConnectionConfig.getEnvironment() 
								+ ServerURLs.LOGIN, 
								request_headers, 
								request_body, 
								new RestListener()
								{
									@Override
									public void onComplete(String response) 
									{
										Logger.i(TAG, "Login RESPONSE: " + response);
										// The parsed User is both logged and returned; toString is
										// called on it directly before it is handed on.
										User user = User.parseRestResponse(response); 
										Logger.i(TAG, "Login PARSED RESPONSE: " + user.toString());
										p_RequestListener.onComplete(new CustomResponse<User>(HttpStatus.SC_OK,user));
									}
	
									@Override
									public void onError(CustomError error) 
									{
										// Only the status code is logged; the CustomError itself
										// goes to the caller untouched.
										Logger.i(TAG, "Login ERROR: " + error.getStatusCode());
										p_RequestListener.onError(error);
									}
								}
								);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			CustomError c_error = new CustomError(-1,3,e.getMessage());
			p_RequestListener.onError(c_error);
		}
	}
	
	/**
	 * Metodo para actualizar el usuario. Editar el email, el nombre o el apellido
	 * 
	 * IMPORTANTE. La subida de imagen de perfil a servidor NO se hace a través de este método.
	 * @param user
	 * @param mail
	 * @param name
	 * @param surname
	 * @param p_RequestListener
	 */
	public static void update(final String user, final String mail, final String name,final String surname,final RequestListener<User> p_RequestListener) 
	{
		ArrayList<NameValuePair> request_headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> request_body = new ArrayList<NameValuePair>();
		// The user argument is sent as its own field beside the session credentials taken from
		// SessionInfo.
		request_body.add(new BasicNameValuePair("user",user));
		request_body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		request_body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		request_body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));
		// Mail, name and surname are added whatever their value, unlike register, which drops a
		// name or surname that Utils.isValidString rejects.
		request_body.add(new BasicNameValuePair("mail", mail));
		request_body.add(new BasicNameValuePair("name", name));
		request_body.add(new BasicNameValuePair("surname", surname));
		String url=ConnectionConfig.getEnvironment()
					+ServerURLs.UPDATE_USER;
		Logger.i(TAG, "Update URL: "+ url);
		Logger.i(TAG, "Update BODY: " + request_body.toString());
		try 
		{
			RestClient.Execute	(	
					RestClient.RequestMethod.POST, 
					url, 
					request_headers, 
					request_body, 
					new RestListener() 
					{
						@Override
						public void onComplete(String p_response) 
						{
							Logger.i(TAG, "Update RESPONSE: " + p_response);
							// The reply is parsed into a User, so the caller gets the profile as
							// the server returns it after the edit.
							p_RequestListener.onComplete(new CustomResponse<User>(HttpStatus.SC_OK,User.parseRestResponse(p_response)));
						}
	
						@Override
						public void onError(CustomError error) 
						{
							Logger.i(TAG, "Update ERROR: " + error.getStatusCode());
							p_RequestListener.onError(error);
						}
					}
				);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			CustomError c_error = new CustomError(-1,3,e.getMessage());
			p_RequestListener.onError(c_error);
		}
	}
	
	/**
	 * Método para obtener el listado de usuarios por paginación.
	 * @param searchTerm - si NULL no hace ningun filtro
	 * @param pag_params
	 * @param p_RequestListener
	 * */
	public static void listByNotifier(final String searchTerm, final PaginationParams pag_params,final RequestListener<ArrayList<User>> p_RequestListener) 
	{
		ArrayList<NameValuePair> request_headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> request_body = new ArrayList<NameValuePair>();
		// Session credentials go first; filter and paging fields are appended only when supplied.
		request_body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		request_body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		request_body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));
		// A null or rejected search term sends no filter key, so the server applies no filter.
		if(Utils.isValidString(searchTerm))
			request_body.add(new BasicNameValuePair("filter",searchTerm));
		// With null pag_params no ordering or page-size fields are sent and the server uses its
		// own defaults.
		if(null!=pag_params)
		{
			// Field, direction and row count are sent as text through String.valueOf; a row count
			// of 20 is sent as "20".
			request_body.add(new BasicNameValuePair("oField",String.valueOf(pag_params.getField())));
			request_body.add(new BasicNameValuePair("oDir",String.valueOf(pag_params.getType())));
			request_body.add(new BasicNameValuePair("nReg",String.valueOf(pag_params.getRows())));
			// lastServed is added only when present, so a first-page request with no last item
			// omits it.
			if(pag_params.getLastServed() != null)
			request_body.add(new BasicNameValuePair("lastServed", pag_params.getLastServed()));
		}
		String url = ConnectionConfig.getEnvironment()+ServerURLs.GET_USERS;
		Logger.v(TAG, "ListByNotifier URL: " + url.toString()); 
		Logger.v(TAG, "ListByNotifier BODY: " + request_body.toString());
		try 
		{
			// Listing is a GET, like login.
			RestClient.Execute	(	
					RestClient.RequestMethod.GET, 
					url, 
					request_headers, 
					request_body, 
					new RestListener() 
					{
						@Override
						public void onComplete(String response) 
						{
							Logger.v(TAG, "ListByNotifier RESPONSE: "+response);
							// User.parseRestListResponse turns the reply into the list handed back
							// inside a 200 response.
							p_RequestListener.onComplete(new CustomResponse<ArrayList<User>>(HttpStatus.SC_OK,User.parseRestListResponse(response)));
						}
	
						@Override
						public void onError(CustomError error) 
						{
							Logger.v(TAG, "ListByNotifier ERROR: " + error.getStatusCode());
							p_RequestListener.onError(error);
						}
					}
				);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			CustomError c_error = new CustomError(-1,3,e.getMessage());
			p_RequestListener.onError(c_error);
		}
	}
	
	/**
	 * Registra el dispositivo para recibir notificaciones.
	 * @param gcm_code
	 * @param listener
	 */
	public static void registerNotifications(final String gcm_code, final RequestListener<User> listener)
	{
		// Registers this device's push token against the session identified by SessionInfo.
		String url = ConnectionConfig.getEnvironment() + ServerURLs.REGISTER_NOTIFICATIONS;
		ArrayList<NameValuePair> request_headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> request_body = new ArrayList<NameValuePair>();
		request_body.add(new BasicNameValuePair("mobile",SessionInfo.getMobile()));
		request_body.add(new BasicNameValuePair("code",SessionInfo.getHashCode()));
		request_body.add(new BasicNameValuePair("prefix",SessionInfo.getPrefix()));
		// The gcm_code argument is the device's push token, sent under the key gcmcode.
		request_body.add(new BasicNameValuePair("gcmcode",gcm_code));
		// Sent as the fixed literal "1" on every call.
		request_body.add(new BasicNameValuePair("service","1"));
		// The Android ID is read through the Context returned by ConnectionConfig.getContext();
		// this runs before the try block, so anything thrown while building the body reaches the
		// caller instead of listener.onError.
		request_body.add(new BasicNameValuePair("deviceid",Settings.Secure.getString(ConnectionConfig.getContext().getContentResolver(), Settings.Secure.ANDROID_ID)));
		Logger.v(TAG, "registerNotifications URL: " + url);
		Logger.v(TAG, "registerNotifications BODY: " + request_body.toString());
		try 
		{
			RestClient.Execute(RestClient.RequestMethod.POST, url, request_headers, request_body,
					new RestListener() 
			{
				@Override
				public void onComplete(String response) 
				{
					Logger.v(TAG, "registerNotifications RESPONSE: " + response);
					// Success carries no User even though the listener is typed for one; only the
					// 200 status is set.
					listener.onComplete(new CustomResponse<User>(HttpStatus.SC_OK));
				}

				@Override
				public void onError(CustomError error) 
				{
					listener.onError(error);
				}
			});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			CustomError c_error = new CustomError(-1,3,e.getMessage());
			listener.onError(c_error);
		}
	}
	
	/**
	 * Sube la foto de perfil del usuario.
	 * 
	 * @param f Fichero de la foto
	 * @param p_RequestListener
	 */
	public static void uploadPhoto(final File f, final RequestListener p_RequestListener)
	{
		// The photo goes to its own endpoint; update does not send images.
		String url = ConnectionConfig.getEnvironment()+ServerURLs.UPLOAD_PHOTO;
		ArrayList<NameValuePair> request_headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> request_body = new ArrayList<NameValuePair>();
		request_body.add(new BasicNameValuePair("mobile",SessionInfo.getMobile()));
		request_body.add(new BasicNameValuePair("prefix",SessionInfo.getPrefix()));
		request_body.add(new BasicNameValuePair("code",SessionInfo.getHashCode()));
		Logger.v(TAG, "UploadPhoto URL: " + url);
		Logger.v(TAG, "UploadPhoto BODY: " + request_body.toString());
		try 
		{
			// This Execute overload takes the File first, alongside the same method, url, headers
			// and session body.
			RestClient.Execute	(	
									f,
									RestClient.RequestMethod.POST, 
									url, 
									request_headers, 
									request_body, 
									new RestListener() 
									{
										@Override
										public void onComplete(String response) 
										{
											Logger.v(TAG, "UploadPhoto RESPONSE: " + response);
											// The reply is only logged; success carries just the
											// 200 status.
											p_RequestListener.onComplete(new CustomResponse<String>(HttpStatus.SC_OK));
										}

										@Override
										public void onError(CustomError error) {
											p_RequestListener.onError(error);
										}
									});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			CustomError c_error = new CustomError(-1,3,e.getMessage());
			p_RequestListener.onError(c_error);
		}
	}
	
	/**Metodo para descargar un banner.
	 * 
	 * NOTA: Se llama al metodo a /login para generar el objeto USER que contenga el banner. Pero no se tiene en cuenta
	 * ningún otro valor de la respuesta.
	 * 
	 * @param requestListener
	 */
	public static void downloadBanner(final RequestListener<String> requestListener)
	{
		ArrayList<NameValuePair> request_headers = new ArrayList<NameValuePair>();
		// The banner comes from the LOGIN endpoint, called here as a POST with the session
		// credentials.
		String url_petition	= ConnectionConfig.getEnvironment()+ServerURLs.LOGIN;
		ArrayList<NameValuePair> request_body = new ArrayList<NameValuePair>();
		request_body.add(new BasicNameValuePair("mobile",SessionInfo.getMobile()));
		request_body.add(new BasicNameValuePair("prefix",SessionInfo.getPrefix()));
		request_body.add(new BasicNameValuePair("code",SessionInfo.getHashCode()));
		
		Logger.v(TAG, "downloadBanner: " + url_petition);
		Logger.v(TAG, "downloadBanner: " + request_body.toString());
		try
		{
			RestClient.Execute	(	RestClient.RequestMethod.POST,
									url_petition,
									request_headers,
									request_body,
									new RestListener()
									{
										@Override
										public void onComplete(String p_response)
										{
											Logger.i(TAG, "downloadBanner: "+p_response);
											// Se obtiene el User para leer la url del banner.
											User user = User.parseRestResponse(p_response);
											Logger.i(TAG, "downloadBanner: "+user.toString());
											// The banner string may be whatever User.getBanner
											// returns, null included; it is not checked before
											// delivery.
											requestListener.onComplete(new CustomResponse<String>(HttpStatus.SC_OK, user.getBanner()));
										}
										@Override
										public void onError(CustomError error)
										{
											// The error status is logged under the label
											// ResendCode; the error then goes to the caller
											// unchanged.
											Logger.v(TAG, "ResendCode ERROR: " + error.getStatusCode());
											requestListener.onError(error);
										}
									});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// Exceptions thrown while starting the call are reported through onError, like every
			// other method in this class.
			CustomError c_error = new CustomError(-1,3,e.getMessage());
			requestListener.onError(c_error);
		}
	}
}
