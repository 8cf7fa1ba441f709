public class Jid {
	public String address;
	public String name;
	public String group;
	public String kind;
	public String unread;
	public String level;
	public String note;

	public Jid(String address, String account, String nick, String role,
			String affiliation, String statusCode, String reason) {
		this.address = address;
		this.name = account;
		this.group = nick;
		this.kind = role;
		this.unread = affiliation;
		this.level = statusCode;
		this.note = reason;
	}

	public Jid(String addr) {
		address = addr;
		name = "";
		kind = "0";
		unread = "0";
		level = "0";
		note = "";
	}

	public String getUsername() {
		if (address == null) {
			return "";
		}

		int index = address.indexOf('@');
		if (index == -1)
			return "";

		return address.substring(0, index);
	}

	public String getDomain() {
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
