/*
 * Holds what a client needs to resume a server session: token, host and port, last heartbeat, last
 * stanza id, timeout, server time difference, HTTP URL and cookie. It is persisted in two ways.
 * saveConnectionState and loadConnectionState round-trip the object as Gson JSON under a single
 * property key, and that form includes httpUrl and cookie. readExternal and writeExternal exchange
 * a HashMap of the other seven fields only. isTimedOut relies on getTimeoutTime, which adds
 * sessionTimeout seconds to the last heartbeat.
 */
package com.pelroria.im.network.server;

import com.pelroria.im.storage.PropertiesDataSource;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.HashMap;

/**
 * Externalizable needs a public no-arg constructor, here the implicit default; declaring any other
 * constructor would remove it unless a no-arg one is added.
 */
public class ConnectionState implements Externalizable {
    private static final long serialVersionUID = 1;


    String sessionToken;
    String host;
    /**
     * Null means no heartbeat is known, which getTimeoutTime reports as null and isTimedOut treats
     * as expired.
     */
    Date lastHearbeatTime;
    int port;
    int lastStanzaId;
    /**
     * Seconds, multiplied by 1000 in getTimeoutTime. A value of 0 is replaced there by 1200 and
     * written back to this field.
     */
    int sessionTimeout;
    int serverTimeDiff;
    /**
     * Present in the JSON form but left out of writeExternal and readExternal, so an externalized
     * copy comes back with both null.
     */
    private String httpUrl;
    private String cookie;


    public static void saveConnectionState(ConnectionState connectionState) {

        // A null argument means "save the current state" from the Server singleton. If that is
        // null too, nothing is written and any earlier stored JSON stays as it was.
        if (null == connectionState) {
            connectionState = Server.getInstance().getConnectionState();
        }
        if (null != connectionState) {

            Gson jsonObject = new Gson();

            String jsonString = jsonObject.toJson(connectionState);
            PropertiesDataSource.saveProperty(PropertiesDataSource.KEY_CONNECTION_STATE, jsonString);
        }
    }

    public static ConnectionState loadConnectionState() {

        // Returns null when the property is missing or empty; otherwise it returns a fresh
        // instance built from the stored JSON.
        String jsonString = PropertiesDataSource.getPropertyValue(PropertiesDataSource.KEY_CONNECTION_STATE);
        ConnectionState connectionState = null;
        if (TextUtils.isNotEmpty(jsonString)) {
            Gson gson = new Gson();
            // For this non-generic class the TypeToken gives the same type as
            // ConnectionState.class.
            connectionState = gson.fromJson(jsonString, new TypeToken<ConnectionState>() {
            }.getType());
        }

        return connectionState;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Date getLastHearbeatTime() {
        return lastHearbeatTime;
    }

    public void setLastHearbeatTime(Date lastHearbeatTime) {
        this.lastHearbeatTime = lastHearbeatTime;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getLastStanzaId() {
        return lastStanzaId;
    }

    public void setLastStanzaId(int lastStanzaId) {
        this.lastStanzaId = lastStanzaId;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public int getServerTimeDiff() {
        return serverTimeDiff;
    }

    public void setServerTimeDiff(int serverTimeDiff) {
        this.serverTimeDiff = serverTimeDiff;
    }

    /**
     * Expiry exactly equal to now is not yet timed out, because compareTo must be below zero.
     */
    public boolean isTimedOut() {
        Date timeoutTime = getTimeoutTime();

        // without a known heartbeat the session counts as timed out
        return (timeoutTime == null) || (timeoutTime.compareTo(new Date()) < 0);
    }

    public Date getTimeoutTime() {

        if (Log.debugEnabled()) Log.d("ConnectionState", "lastHB: " + lastHearbeatTime + " to " + sessionTimeout);

        Date timeoutTime;
        if (lastHearbeatTime == null) {
            timeoutTime = null;
        } else {
            // fall back to the default session timeout in seconds
            if (sessionTimeout == 0) {
                // This writes to the field, so a later getSessionTimeout, save or writeExternal
                // sees 1200 rather than 0.
                sessionTimeout = 1200;
            }
            // Example: a heartbeat at 1,000,000 ms with the default 1200 s gives 1,000,000 +
            // 1,200,000 = 2,200,000 ms.
            timeoutTime = new Date(lastHearbeatTime.getTime() + sessionTimeout * 1000);
        }

        return timeoutTime;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public String getCookie() {
        return cookie;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    @Override
    public String toString() {
        return "ConnectionState{" +
                "sessionToken='" + sessionToken + '\'' +
                ", host='" + host + '\'' +
                ", lastHearbeatTime=" + lastHearbeatTime +
                ", port=" + port +
                ", lastStanzaId=" + lastStanzaId +
                ", sessionTimeout=" + sessionTimeout +
                ", serverTimeDiff=" + serverTimeDiff +
                ", httpUrl='" + httpUrl + '\'' +
                ", cookie='" + cookie + '\'' +
                '}';
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        // Expects the map written by writeExternal. Each Integer is unboxed into an int field, so
        // a missing int key throws NullPointerException; httpUrl and cookie are not restored.
        HashMap propertyMap = (HashMap) objectInput.readObject();

        sessionToken = (String) propertyMap.get("sessionToken");
        host = (String) propertyMap.get("host");
        lastHearbeatTime = (Date) propertyMap.get("lastHearbeatTime");
        port = (Integer) propertyMap.get("port");
        lastStanzaId = (Integer) propertyMap.get("lastStanzaId");
        sessionTimeout = (Integer) propertyMap.get("sessionTimeout");
        serverTimeDiff = (Integer) propertyMap.get("serverTimeDiff");

        if (Log.infoEnabled()) Log.i("ConnectionState", "readExternal host='" + host + "', port=" + port
                + ", lastStanzaId=" + lastStanzaId + ", sessionTimeout=" + sessionTimeout);
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {

        // Capacity 8 leaves room for the seven entries. The int fields are autoboxed to Integer,
        // which matches the casts in readExternal.
        HashMap propertyMap = new HashMap(8);
        propertyMap.put("sessionToken", sessionToken);
        propertyMap.put("host", host);
        propertyMap.put("lastHearbeatTime", lastHearbeatTime);
        propertyMap.put("port", port);
        propertyMap.put("lastStanzaId", lastStanzaId);
        propertyMap.put("sessionTimeout", sessionTimeout);
        propertyMap.put("serverTimeDiff", serverTimeDiff);

        // The whole state goes out as one object, so readExternal must read exactly one object
        // back.
        objectOutput.writeObject(propertyMap);
    }
}
