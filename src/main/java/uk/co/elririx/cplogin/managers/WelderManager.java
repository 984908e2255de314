/*
 * Downloads welder records and their profiles from a web service as JSON, keeps each welder as a
 * pretty-printed JSON .dat file in the delegate's welder folder, and holds the welder and profile
 * of the current session. A download makes two GetRemoteData calls: the first fetches the welder,
 * and the second fetches its profiles by the welder's Reference; the results are then joined.
 * GetRemoteData builds the URL from the delegate's download address and turns an Error field in
 * the reply into a WelderException, whose message may carry a numeric code. RefreshWelders reads
 * every stored welder, downloads it again, keeps the stored password and saves the result.
 */
package uk.co.elririx.cplogin.managers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.elririx.cplogin.LoginManager;

public class WelderManager
{
	 // General stuff
	static WelderManager _instance = null;
	protected WelderManager() {}
	/**
	 * Returns one shared instance, created on the first call.
	 */
	public static WelderManager getInstance() {
		if (_instance == null)
			_instance = new WelderManager();
		return _instance;
	}

	// Welder Object
	Welder m_welder = null;
	/**
	 * The session counts as authenticated only while both m_welder and this profile are set, and
	 * logout clears both.
	 */
	WelderProfile m_profile = null;
	
	/**
	 * Sends the URL-encoded user name and password to get_welder. It then asks get_profiles for
	 * the returned welder's Reference and puts the list into Profiles as an array. An Error reply
	 * from the server surfaces as a WelderException from GetRemoteData.
	 */
	public Welder DownloadWelder(Context context, String userName, String password) throws Exception {

		Welder welder = (Welder)GetRemoteData(context, new TypeToken<Welder>(){}.getType(),
				"get_welder", String.format("username=%s&password=%s", encodeParam(userName), encodeParam(password)));
		
		Collection<WelderProfile> profiles = (Collection<WelderProfile>)GetRemoteData(context,
				new TypeToken<Collection<WelderProfile>>(){}.getType(), 
				"get_profiles", String.format("welder=%s", welder.Reference));
		
		// An empty profile list leaves a zero-length array, which isBypass reports as a bypass
		// welder.
		WelderProfile[] profilesA = new WelderProfile[profiles.size()];
		if (profiles != null && profiles.size() > 0) {
			profilesA = profiles.toArray(profilesA);
		}

		welder.Profiles = profilesA;

		return welder;
	}

	// URL-encodes a query value; null is passed through unchanged
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		// For example, "a b&c" becomes "a+b%26c", so an & inside a password cannot start a new
		// query parameter.
		return value == null ? null : URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * Makes the same two-step download but selects the welder by reference. RefreshWelders uses it
	 * to renew each stored welder.
	 */
	public Welder DownloadWelder(Context context, String welderId) throws Exception {
		
		Welder welder = (Welder)GetRemoteData(context,
			new TypeToken<Welder>(){}.getType(),
			"get_welder",
			String.format("reference=%s", welderId));
		
		Collection<WelderProfile> profiles = (Collection<WelderProfile>)GetRemoteData(context,
				new TypeToken<Collection<WelderProfile>>(){}.getType(), 
				"get_profiles", String.format("welder=%s", welder.Reference));

		WelderProfile[] profilesA = new WelderProfile[profiles.size()];
		if (profiles != null && profiles.size() > 0) {
			profilesA = profiles.toArray(profilesA);
		}

		welder.Profiles = profilesA;
		
		return welder;
	}

	/**
	 * Writes the welder as pretty-printed JSON, nulls included, to <Username>.dat in the welder
	 * folder and replaces any earlier file. A null welder is ignored, and the stream is closed
	 * even when the write throws.
	 */
	public void SaveWelder(Welder welder) throws Exception {
		if (welder == null) return;

		// Create the file to hold the serialized welder data
		FileOutputStream fileOut = new FileOutputStream(welderFile(welder));
		try {
			fileOut.write(new GsonBuilder().serializeNulls().setPrettyPrinting().create().toJson(welder).getBytes());
		}
		finally {
			fileOut.close();
		}

	}

	/**
	 * Deletes nothing when the name resolves outside the welder folder, and ignores the result of
	 * delete.
	 */
	public void DeleteWelder(Welder welder) {
		if (welder == null) return;
		File f;
		try {
			f = welderFile(welder);
		}
		catch (IOException e) {
			return;
		}
		f.delete();	
	}

	// Resolves the data file of a welder, which must lie inside the welder root folder
	private static File welderFile(Welder welder) throws IOException {
		// Canonical paths resolve ".." and links, so a Username such as "../x" puts the file
		// outside the root and the check throws. The trailing separator stops a sibling folder
		// from passing the prefix test: with root /data/w, a path under /data/w2 fails.
		File root = LoginManager.getInstance().getDelegate().getWelderRoot();
		File file = new File(root, String.format("%s.dat", welder.Username));
		String rootPath = root.getCanonicalPath();
		if (!rootPath.endsWith(File.separator))
			rootPath += File.separator;
		if (!file.getCanonicalPath().startsWith(rootPath))
			throw new IOException("Welder file is outside the welder folder");
		return file;
	}

	/**
	 * Builds a welder from each .dat file directly in the welder folder. Other files are skipped,
	 * and empty files or files that parse to null add nothing. A folder that cannot be listed
	 * gives an empty array. Lines are joined without their breaks, which the JSON parse does not
	 * need. Invalid JSON in any one file throws out of the whole call.
	 */
	public Welder[] getWelders() throws Exception {
		
		ArrayList<Welder> retval = new ArrayList<Welder>();

		// Process all the welder data objects
		File[] welderDataFiles = LoginManager.getInstance().getDelegate().getWelderRoot().listFiles();
		if (welderDataFiles != null && welderDataFiles.length > 0) {
			for (File file : welderDataFiles) {
				if (file.getName().endsWith(".dat")) {
					// Get the file data into a string
					StringBuilder text = new StringBuilder();
					BufferedReader br = null;
					try {
						br = new BufferedReader(new FileReader(file));
						String line;
						while ((line = br.readLine()) != null) {
							text.append(line);
						}
					}
					finally {
						if (br != null)
							br.close();
					}
					if (text.length() > 0) {
						Welder welder = new GsonBuilder().serializeNulls().setPrettyPrinting().create().fromJson(text.toString(), Welder.class);
						if (welder != null)
							retval.add(welder);
					}
				}
			}
		}
		
		return retval.toArray(new Welder[retval.size()]);
	}
	
	/**
	 * A WelderException is logged, and for codes 1 or 3 the stored file is deleted before the loop
	 * moves on. Any other exception is logged and ends the whole refresh. Errors from reading the
	 * stored welders are logged, not thrown.
	 */
	public void RefreshWelders(Context context) {
		// Attempt to refresh each downloaded welder
		try {
			for (Welder welder : getWelders()) {
				try {
					Welder rWelder = DownloadWelder(context, welder.Reference);
					if (rWelder != null) {
						// Copies the stored local password into the fresh download so that it
						// survives the save.
						welder.CopyTo(rWelder);
						SaveWelder(rWelder);
					}
				}
				catch (WelderException e) {
					LoginManager.getInstance().getDelegate().addLogEntry(String.format("WelderManager.RefreshWelders: (WelderException) Error refreshing welder: %s", e.getMessage()));
					// Is the welder no longer valid on the server?
					int err = e.getErrorCode();
					if (err == 1 || err == 3)
						DeleteWelder(welder);
				}
				catch (Exception e) {
					LoginManager.getInstance().getDelegate().addLogEntry(String.format("WelderManager.RefreshWelders: (Exception) Error refreshing welder: %s", e.getMessage()));
					return; // stop refreshing on any other error
				}
			}
		}
		catch (Exception e) {
			LoginManager.getInstance().getDelegate().addLogEntry(String.format("WelderManager.RefreshWelders: Error refreshing welders: %s", e.getMessage()));
		}
	}
	
	public Welder getWelder() { return m_welder; }
	/**
	 * Reads every stored welder from disk on each call and returns the first whose Reference
	 * matches ignoring case, or null.
	 */
	public Welder getWelderByReference(String reference) throws Exception {
		Welder[] allWelders = getWelders();
		for (Welder w : allWelders) {
			if (w.Reference.equalsIgnoreCase(reference))
				return w;
		}
		return null;
	}
	
	public void setWelder(Welder value) { m_welder = value; }

	public WelderProfile getProfile() { return m_profile; }
	public void setProfile(WelderProfile value) { m_profile = value; }

	public boolean isAuthenticated() {	
		return m_welder != null && m_profile != null;
	}
	
	public void logout() {
		m_welder = null;
		m_profile = null;
	}
	
	/**
	 * Gives empty text when not authenticated; otherwise it gives two CRLF-ended lines holding the
	 * welder and profile references.
	 */
	@Override
	public String toString() {
		String retval = "";
		if (isAuthenticated()) {
			retval += String.format("WELDER=%s\r\n", m_welder.Reference);
			retval += String.format("PROFILE=%s\r\n", m_profile.Reference);
		}
		
		return retval;
	}

	/* Welder and profile classes */
	public static class Welder implements Serializable {

		private static final long serialVersionUID = -3614846693928577865L;

		public String Reference;
		public String Name;
		 
		public WelderProfile[] Profiles;
		
		public String Username;
		public String Password;
		
		@Override
		public String toString() {
			return this.Name;
		}

		/**
		 * A welder with no profiles counts as a bypass. createBypass builds one with Name and
		 * Reference set to the company and Profiles left null.
		 */
		public boolean isBypass() {
			return Profiles == null || Profiles.length == 0;
		}

		public static Welder createBypass(String company) {
			Welder output = new Welder();
			output.Name = company;
			output.Reference = company;
			return output;
		}

		public void CopyTo(Welder welder) {
			// Only the password is copied to the other welder
			welder.Password = this.Password;
		}

	}

	public static class WelderProfile implements Serializable {

		private static final long serialVersionUID = -3512049681662525590L;

		public String Reference;

		public String Company;
		public String Account;

		public String Group;
		public String SubGroup;
		public String Supervisor;
		public String AssetOwner;

		/**
		 * A bypass profile carries only the company; Reference and every other field stay null.
		 */
		public static WelderProfile createBypass(String company) {
			WelderProfile output = new WelderProfile();
			output.Company = company;
			return output;
		}
	}

	/* Welder access methods */
	Object GetRemoteData(Context context, Type cls, String operation, String parms) throws Exception {
		
		// Format the string to access the web service
		String retval = "";
		// The URL is the address, then ? or & (& when the address already has a query), then
		// format=Json, the operation and parms. For example, address x with get_profiles and
		// welder=7 gives x?format=Json&operation=get_profiles&welder=7.
		String addr = LoginManager.getInstance().getDelegate().getDownloadAddress();
	    String fullAddr = String.format("%s%sformat=Json&operation=%s&%s", addr, addr.contains("?") ? "&" : "?", operation, parms);

		// Build and execute the request using okhttp
		Request request = new Request.Builder().url(fullAddr).build();
		// This is a blocking network call, so it must run off the main thread, as doInBackground
		// in ActivityAddUser does.
		Response response = new OkHttpClient().newCall(request).execute();

		// Get the output as string
		retval = response.body().string();

		// See if the response is an error if the object comes back as an error
		Gson gson = new GsonBuilder().serializeNulls().setPrettyPrinting().create();
		// Parsing as RemoteError reads only an Error field, so a normal object reply has a null
		// Error and passes. An empty body parses to null and throws. A JSON array, such as a
		// profile list, cannot map to RemoteError and falls into the JsonSyntaxException branch.
		try {
			RemoteError remoteError = gson.fromJson(retval, RemoteError.class);
			if (remoteError == null)
				throw new WelderException("The server sent an empty reply");
			if (remoteError.Error != null && remoteError.Error.length() > 0) {
				throw new WelderException(remoteError.Error);
			}
		}
		catch (JsonSyntaxException ex) {
			// check if it's deserializable to a typed object, to avoid possible false processing if there is actually an 'Error' property in the main data object
			try {
				// Only an object whose sole member is Error gets logged. An array fails this parse
				// too, is swallowed by the inner catch, and goes on to the typed parse below.
				JsonObject jobj = gson.fromJson(retval, JsonObject.class);
				// Only log the error if the error was the only thing in the JSON
				if (jobj != null && jobj.size() == 1 && jobj.get("Error") != null)
					LoginManager.getInstance().getDelegate().addLogEntry(String.format("Json parsing error: %s", ex.getMessage()));
			}
			catch (Exception inner) { }
		}

		// Return the data
		return new Gson().fromJson(retval, cls);
	}

	class RemoteError {
		public String Error;
	}

	/**
	 * A message of "3:abc" gives code 3 and description "abc". Without a colon the code stays 0
	 * and the whole text is the description. A non-numeric prefix or a null message throws inside
	 * the try, is logged, and falls back to code 0 with the full message.
	 */
	public static class WelderException extends Exception {

		public WelderException(String detailMessage) {
			super(detailMessage);
			// The detail message shall be in the form of "CODE:ERROR"
			try {
				String[] parts = detailMessage.split(":", 2);
				if (parts.length == 2) {
					setErrorCode(Integer.parseInt(parts[0]));
					setErrorDescription(parts[1]);
				}
				else
					setErrorDescription(detailMessage);
			}
			catch (Exception e) {
				LoginManager.getInstance().getDelegate().addLogEntry(String.format("Error creating welder exception: %s", e.getMessage()));
				setErrorCode(0);
				setErrorDescription(detailMessage);
			}
		}
		
		private int _errorCode;
		public int getErrorCode() { return _errorCode; }
		private void setErrorCode(int value) { _errorCode = value; }
		
		private String _errorDescription;
		public String getErrorDescription() { return _errorDescription; }
		private void setErrorDescription(String value) { _errorDescription = value; }
	}

}
