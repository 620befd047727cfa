/*
 * Checked exception for a failed connection, with a default or custom message.
 */
package net.pribevo.indiepad;

public class ConnectionFailedException extends Exception {

    public ConnectionFailedException(){
        super("Connection failed");
    }

    public ConnectionFailedException(String message){
        super(message);
    }
}
