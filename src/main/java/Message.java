public class Message {
	public byte type;
	public Contact sender;
	public String text;
	public String target;
	public boolean isFrom;
	public Contact forwardTo;
	public boolean isRead = false;

	// message received
	public Message(String in) {
		// Order matters: parseParty sets isFrom and isRead, and splitRelay needs both sender
		// and text to be set first.
		sender = parseParty(in);
		text = buildText(in);
		splitRelay();
		// Byte.parseByte throws NumberFormatException when TY is not a number in byte range.
		type = Byte.parseByte(HeartbeatThread.getQueryParam("TY", in));
		target = HeartbeatThread.urlDecode(HeartbeatThread.getQueryParam(
				"TARGET", in));
	}

	// message to be sent
	public Message(String address, String text, boolean from) {
		this.isRead = true;
		this.sender = BBTMIDlet.instance.session.resolveBuddy(new Contact(address));
		this.text = text;
		isFrom = from;
		splitRelay();
	}

	/**
	 * Applies only to bare-domain senders. If the character right after the first line break is
	 * '@', the text up to the next '@' becomes the relay name, and both markers are cut out. For
	 * example, "--12:00\n@bob@hi" gives forwardTo "bob@" plus session.domain and the text
	 * "--12:00\nhi". With no line break, lineBreak is -1 and a leading '@' matches. Without a second '@'
	 * the text stays as it is.
	 */
	public void splitRelay() {
		forwardTo = null;
		if (sender.isBareDomain()) {
			int lineBreak = text.indexOf('\n');
			int relayStart = text.indexOf('@', lineBreak);
			if (relayStart == lineBreak + 1) {
				// relay target given as @name@ right after the first line break
				int relayEnd = text.indexOf('@', relayStart + 1);
				if (relayEnd == -1) {
					return;
				}
				String relayTarget = text.substring(relayStart + 1, relayEnd);
				forwardTo = new Contact(relayTarget + "@"
						+ BBTMIDlet.instance.session.domain);
				text = text.substring(0, relayStart)
						+ text.substring(text.indexOf('@', relayStart + 1) + 1);
			}
		}
	}

	/**
	 * Produces "--", the time, a newline and the decoded body. A time containing 'T' goes through
	 * formatDate; any other time is kept as sent.
	 */
	public String buildText(String in) {
		String body = HeartbeatThread.urlDecode(HeartbeatThread.getQueryParam(
				"TXT", in));
		String time = HeartbeatThread.getQueryParam("TM", in);
		if (time.indexOf('T') != -1) {
			time = BBTMIDlet.instance.formatDate(time);
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("--").append(time).append('\n').append(body);
		return buffer.toString();
	}

	/**
	 * A non-empty FROM marks the message as incoming. Otherwise TO names the party and the message
	 * is marked outgoing. NK supplies the nickname in both cases.
	 */
	public Contact parseParty(String in) {
		String from = HeartbeatThread.urlDecode(HeartbeatThread.getQueryParam(
				"FROM", in));
		String to = HeartbeatThread.getQueryParam("TO", in);
		String nick = HeartbeatThread.urlDecode(HeartbeatThread.getQueryParam(
				"NK", in));
		Contact party = null;
		if (from.length() > 0) {
			party = new Contact(from, nick);
			this.isFrom = true;
		} else if (to.length() > 0 && from.length() < 1) {
			party = new Contact(to, nick);
			this.isFrom = false;
			this.isRead = true;
		}
		return BBTMIDlet.instance.session.resolveBuddy(party);
	}
}
