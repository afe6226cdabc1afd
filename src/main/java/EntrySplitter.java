public interface EntrySplitter {
	/**
	 * Called with the server reply. The implementations shown always return null.
	 */
	public String handleResponse(String s);
}
