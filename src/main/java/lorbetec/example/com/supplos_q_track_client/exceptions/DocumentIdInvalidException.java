package lorbetec.example.com.supplos_q_track_client.exceptions;

/**
 * Thrown by Document.isValidDocumentId for an id that is not OP followed by digits.
 */
public class DocumentIdInvalidException extends Exception {
}
