package net.pribevo.indiepad;

import android.content.Context;

/**
 * Provides the connection logic for the GamePad
 */
public class ConnectionProvider {

    static final int CONNECTION_WEBSOCKET = 0;

    static int connectionType = CONNECTION_WEBSOCKET;

    /**
     * Created lazily by getConnection and cleared by disconnect, so the next call builds a fresh
     * handler.
     */
    private static ConnectionHandler connectionHandler;
    private static ConnectionErrorHandler connectionErrorHandler;

    interface ConnectionErrorHandler{
        void showError(CharSequence error);
    }

    /**
     * Gets the instance of the connection handler of the current connection type
     * @return the connection handler
     */
    static ConnectionHandler getConnection(){
        // For an unknown connectionType the handler stays null, and null is returned.
        if(connectionHandler == null)
            switch (connectionType){
                case CONNECTION_WEBSOCKET:
                    connectionHandler = new WebSocketConnectionHandler();
                    break;
            }

        return connectionHandler;
    }

    /**
     * Shows an error on screen using the error handler callback
     * @param text the error
     */
    public static void showError(String text) {
        // setErrorHandler must be called first, otherwise this throws NullPointerException.
        connectionErrorHandler.showError(text);
    }

    /**
     * Shows an error on screen using the error handler callback
     * @param text the error string id
     */
    static void showError(int text) {
        // The registered error handler must also be a Context, as GamePad is; otherwise the cast
        // fails.
        Context c = (Context)connectionErrorHandler;
        connectionErrorHandler.showError(c.getResources().getText(text));
    }

    /**
     * Disconnects the current connection
     */
    static void disconnect(){
        if(connectionHandler != null) {
            connectionHandler.disconnect();
            connectionHandler = null;
        }
    }


    /**
     * Disconnects the current connection and changes the connection type
     */
    static void setConnectionType(int type){
        // The old handler is closed before the type changes, so getConnection then builds one of
        // the new type.
        if(connectionHandler != null)
            disconnect();
        connectionType = type;
    }


    /**
     * Sets the connection error handler
     * @param connectionErrorHandler the error handler
     * @see ConnectionProvider#connectionErrorHandler
     */
    static void setErrorHandler(ConnectionErrorHandler connectionErrorHandler){
        ConnectionProvider.connectionErrorHandler = connectionErrorHandler;
    }

}
