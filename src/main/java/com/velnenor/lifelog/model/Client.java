package com.velnenor.lifelog.model;

import com.google.gson.annotations.SerializedName;

/**
 * Represents a Client
 */
public class Client {

    /**
     * These SerializedName strings are the JSON keys; Java field names can change freely, but
     * changing these strings changes the wire format.
     */
    @SerializedName("clientId")
    private String mClientId;

    @SerializedName("clientSecret")
    private String mClientSecret;

    @SerializedName("grantType")
    private String mGrantType;

    @SerializedName("scopes")
    private String[] mScopes;

    @SerializedName("providerId")
    private String mProvider;

    @SerializedName("ticket")
    private String mTicket;

    /**
     * Constructor for Client.
     *
     * @param clientId the client ID
     * @param clientSecret the client secret
     * @param grantType the grant type
     * @param scopes the scopes
     * @param provider the provider for the partner
     * @param ticket the ticket for accessing the partner
     */
    public Client(final String clientId, final String clientSecret, final String grantType,
            final String[] scopes, final String provider, final String ticket) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        mGrantType = grantType;
        // The array is copied so later changes by the caller do not leak in; a null scopes throws
        // NullPointerException.
        mScopes = scopes.clone();
        mProvider = provider;
        mTicket = ticket;
    }

    /**
     * @return the client ID
     */
    public String getClientId() {
        return mClientId;
    }

    /**
     * @param clientId the new client ID
     */
    public void setClientId(final String clientId) {
        mClientId = clientId;
    }

    /**
     * @return the client secret
     */
    public String getClientSecret() {
        return mClientSecret;
    }

    /**
     * @param clientSecret the new client secret
     */
    public void setClientSecret(final String clientSecret) {

        mClientSecret = clientSecret;
    }

    /**
     * @return the grant type
     */
    public String getGrantType() {
        return mGrantType;
    }

    /**
     * @param grantType the new grant type
     */
    public void setGrantType(final String grantType) {
        mGrantType = grantType;
    }

    /**
     * @return the scopes
     */
    public String[] getScopes() {
        // A copy is returned, so callers cannot alter the stored scopes. Throws
        // NullPointerException if an instance built by Gson had no "scopes" key.
        return mScopes.clone();
    }

    /**
     * @return the provider for the partner
     */

    public String getProvider() {
        return mProvider;
    }

    /**
     * @return the ticket for accessing the partner
     */

    public String getTicket() {
        return mTicket;
    }
}
