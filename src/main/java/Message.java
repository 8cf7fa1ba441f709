public class Message {
	public byte type;
	public Contact sender;
	public String text;
	public String target;
	public boolean isFrom;
	public Contact forwardTo;
	public boolean isSending = false;

	// message received
	public Message(String in) {
		// Order matters: parseParty sets isFrom and isSending, and splitRelay needs both sender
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
	public Message(String in, String ids, boolean push) {
		this.isSending = true;
		this.sender = BBTMIDlet.instance.config.resolveBuddy(new Contact(in));
		this.text = ids;
		isFrom = push;
		splitRelay();
	}

	/**
	 * Applies only to bare-domain senders. If the character right after the first line break is
	 * '@', the text up to the next '@' becomes the relay name, and both markers are cut out. For
	 * example, "--12:00\n@bob@hi" gives forwardTo "bob@" plus config.domain and the text
	 * "--12:00\nhi". With no line break, i is -1 and a leading '@' matches. Without a second '@'
	 * the text stays as it is.
	 */
	public void splitRelay() {
		forwardTo = null;
		if (sender.isBareDomain()) {
			int i = text.indexOf('\n');
			int p = text.indexOf('@', i);
			if (p == i + 1) {
				// relay target given as @name@ right after the first line break
				int relayEnd = text.indexOf('@', p + 1);
				if (relayEnd == -1) {
					return;
				}
				String relayTarget = text.substring(p + 1, relayEnd);
				forwardTo = new Contact(relayTarget + "@"
						+ BBTMIDlet.instance.config.domain);
				text = text.substring(0, p)
						+ text.substring(text.indexOf('@', p + 1) + 1);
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
		String o = HeartbeatThread.urlDecode(HeartbeatThread.getQueryParam(
				"FROM", in));
		String t = HeartbeatThread.getQueryParam("TO", in);
		String n = HeartbeatThread.urlDecode(HeartbeatThread.getQueryParam(
				"NK", in));
		Contact m = null;
		if (o.length() > 0) {
			m = new Contact(o, n);
			this.isFrom = true;
		} else if (t.length() > 0 && o.length() < 1) {
			m = new Contact(t, n);
			this.isFrom = false;
			this.isSending = true;
		}
		return BBTMIDlet.instance.config.resolveBuddy(m);
	}
}
