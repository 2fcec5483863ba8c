/*
 * Reads a Google service-account JSON credential from a local file, from the file named by the
 * GOOGLE_APPLICATION_CREDENTIALS environment variable, or from an in-memory string, depending on a
 * mode string. Each source is opened as an InputStream and passed to one shared parser, which
 * keeps only the client email, private key id and private key. Any failure to open or parse the
 * source is rethrown as a RuntimeException carrying one common message. The JSON factory is
 * created lazily on first use and then reused.
 */
package com.drarara.xdi.component.google.platform.runtime;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GooglePlatformCredentialsHelper {
    public static final String PRIVATE_KEY = "private_key";
    public static final String PRIVATE_KEY_ID = "private_key_id";
    public static final String CLIENT_EMAIL = "client_email";

    public static final String LOCAL_FILE_CREDENTIAL_MODE = "LocalFile";
    public static final String APPLICATION_DEFAULT_CREDENTIAL_MODE = "ApplicationDefault";
    public static final String STRING_CREDENTIAL_MODE = "String";

    private static final String GOOGLE_APPLICATION_CREDENTIALS_ENVIRONMENT_VARIABLE = "GOOGLE_APPLICATION_CREDENTIALS";
    private static final String CREDENTIALS_NOT_FOUND_MESSAGE = "Unable to find credentials information to connect to Google Cloud, make sure you configured the connection properly.";
    /**
     * Left null until getGsonFactory first runs, then reused for every later parse.
     */
    private static GsonFactory gsonFactory;

    /**
     * Picks the source by exact, case-sensitive match on credentialsMode, so a mode such as
     * "localfile" falls through to the final error.
     */
    public static Map<String, String> getCredentials(String credentialsMode, String jsonCredentialsFile, String jsonCredentialsString) {
        Map<String, String> credentialsMap = null;

        // An empty or null path makes this branch fail its test, so the call ends in the final
        // else rather than trying to open a file.
        if (LOCAL_FILE_CREDENTIAL_MODE.equals(credentialsMode) && jsonCredentialsFile != null && !jsonCredentialsFile.isEmpty()) {
            try (InputStream credentialsStream = new FileInputStream(jsonCredentialsFile)) {
                credentialsMap = getCredentialsMap(credentialsStream);
            } catch (Exception e) {
                throw new RuntimeException(CREDENTIALS_NOT_FOUND_MESSAGE, e);
            }
        } else if (APPLICATION_DEFAULT_CREDENTIAL_MODE.equals(credentialsMode)) {
            // If the variable is unset this is null, the FileInputStream constructor throws, and
            // the catch wraps it in the same not-found error.
            String credentialsFile = System.getenv(GOOGLE_APPLICATION_CREDENTIALS_ENVIRONMENT_VARIABLE);
            try (InputStream credentialsStream = new FileInputStream(credentialsFile)) {
                credentialsMap = getCredentialsMap(credentialsStream);
            } catch (Exception e) {
                throw new RuntimeException(CREDENTIALS_NOT_FOUND_MESSAGE, e);
            }
        } else if (STRING_CREDENTIAL_MODE.equals(credentialsMode) && jsonCredentialsString != null && !jsonCredentialsString.isEmpty()) {
            // The string is encoded as UTF-8 to match the charset the parser decodes with.
            try (InputStream credentialsStream = new ByteArrayInputStream(jsonCredentialsString.getBytes(StandardCharsets.UTF_8))) {
                credentialsMap = getCredentialsMap(credentialsStream);
            } catch (Exception e) {
                throw new RuntimeException(CREDENTIALS_NOT_FOUND_MESSAGE, e);
            }
        } else {
            throw new RuntimeException(CREDENTIALS_NOT_FOUND_MESSAGE);
        }
        return credentialsMap;
    }

    /**
     * A key missing from the JSON is stored with a null value, while a non-string value fails the
     * cast and surfaces through the caller's catch.
     */
    private static Map<String,String> getCredentialsMap(InputStream credentialsStream) throws Exception{
        Map<String,String> credentialMap = new HashMap<>();
        JsonObjectParser parser = new JsonObjectParser(getGsonFactory());
        GenericJson fileContents = parser.parseAndClose(credentialsStream, StandardCharsets.UTF_8, GenericJson.class);
        credentialMap.put(CLIENT_EMAIL, (String) fileContents.get(CLIENT_EMAIL));
        credentialMap.put(PRIVATE_KEY_ID, (String) fileContents.get(PRIVATE_KEY_ID));
        credentialMap.put(PRIVATE_KEY, (String) fileContents.get(PRIVATE_KEY));
        return credentialMap;
    }

    private static JsonFactory getGsonFactory() {
        if(gsonFactory == null) {
            gsonFactory = new GsonFactory();
        }
        return gsonFactory;
    }


}
