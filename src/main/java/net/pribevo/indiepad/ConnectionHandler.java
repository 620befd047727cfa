/*
 * Abstract connection used by the pad: connect, which may fail, disconnect, and send JSON.
 */
package net.pribevo.indiepad;

import org.json.JSONObject;

abstract class ConnectionHandler{
    abstract void connect() throws ConnectionFailedException;
    abstract void disconnect();
    abstract void send(JSONObject message);
}
