// Stand-in for outside code that isn't served: Cryptix's "this message is not encrypted to the given key".
package cryptix.message;

public class NotEncryptedToParameterException extends MessageException {
    public NotEncryptedToParameterException(String message) {
        super(message);
    }
}
