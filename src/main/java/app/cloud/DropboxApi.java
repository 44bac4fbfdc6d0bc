/*
 * Describes Dropbox's OAuth 2 endpoints for the scribejava client, exposed as one lazily created
 * shared instance.
 */
package app.cloud;

import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.model.OAuthConfig;
import com.github.scribejava.core.model.ParameterList;

import java.util.Map;

public class DropboxApi extends DefaultApi20 {
    protected DropboxApi() {
    }

    /**
     * The holder class is initialized on the first getInstance call, so INSTANCE is created once
     * under the JVM's class-initialization rules.
     */
    private abstract static class InstanceHolder {
        private static final DropboxApi INSTANCE = new DropboxApi();
    }

    public static DropboxApi getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public String getAccessTokenEndpoint() {
        return "https://api.dropbox.com/1/oauth/access_token";
    }

    @Override
    protected String getAuthorizationBaseUrl() {
        return "https://www.dropbox.com/1/oauth2/authorize";
    }

    /**
     * The caller's additional parameters (such as response_type) are appended to the fixed URL.
     */
    @Override
    public String getAuthorizationUrl(OAuthConfig config, Map<String, String> additionalParams) {
        // The redirect_uri is always this fixed value; the callback in config is not read.
        return new ParameterList(additionalParams).appendTo(getAuthorizationBaseUrl() + "?client_id=" + config.getApiKey() + "&redirect_uri=" + "http://localhost");
    }
}
