/**
 * Receives the server's reply to a request.
 */
public interface ResponseHandler {
	/**
	 * Called with the server reply. Every implementation returns null, and ConnectionThread does
	 * not use the result.
	 */
	public String handleResponse(String s);
}
