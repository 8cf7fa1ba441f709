/**
 * Holds a participant address with account, nick, role, affiliation, status code and reason
 * strings, and splits the address at its first '@' and first '/'.
 */
public class Jid {
	public String address;
	public String account;
	public String nick;
	public String role;
	public String affiliation;
	public String statusCode;
	public String reason;

	public Jid(String address, String account, String nick, String role,
			String affiliation, String statusCode, String reason) {
		this.address = address;
		this.account = account;
		this.nick = nick;
		this.role = role;
		this.affiliation = affiliation;
		this.statusCode = statusCode;
		this.reason = reason;
	}

	public Jid(String addr) {
		address = addr;
		account = "";
		role = "0";
		affiliation = "0";
		statusCode = "0";
		reason = "";
	}

	/**
	 * Example: for a@b/c, getUsername gives a, getBareAddress gives a@b and getResource gives c;
	 * with no '@' getUsername gives an empty string.
	 */
	public String getUsername() {
		if (address == null) {
			return "";
		}

		int index = address.indexOf('@');
		if (index == -1)
			return "";

		return address.substring(0, index);
	}

	public String getBareAddress() {
		// A null address is returned as null here, while the other accessors return an empty
		// string.
		if (address == null) {
			return address;
		}

		int index = address.indexOf('/');
		if (index == -1)
			return address;

		return address.substring(0, index);
	}

	public String getResource() {
		if (address == null) {
			return "";
		}

		int index = address.indexOf('/');
		if (index == -1)
			return "";

		return address.substring(index + 1);
	}

}
