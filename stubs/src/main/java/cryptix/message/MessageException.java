// Stand-in for outside code that isn't served: Cryptix's failure to read, build or decrypt a message.
package cryptix.message;

public class MessageException extends Exception {
    public MessageException(String message) {
        super(message);
    }

    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
