/*
 * Chat-room entry parsed from a query-style string. The decoded TXT becomes emoticon segments
 * through parseEmoticons, with the time added as a final "(time)" piece. Jid resources from FROM,
 * TO and TARGET fill sender and recipient. Flags record whether the entry was only addressed
 * (isToOnly), has type 0 or 2 (isSelf), or came from a sender without a resource (isUnknown).
 */
import java.util.Vector;

public class Conversation {
    // sender resource/username
    public String sender;
    // content
    public String text;
    public String recipient;
    public String address = null;
    public boolean isToOnly = false;
    public boolean isSelf = false;
    public boolean isUnknown = false;
    public Vector lines;

    public Conversation(String data) {
        String from = HeartbeatThread.urlDecode(HeartbeatThread.getQueryParam("FROM",
                    data));
        String target = HeartbeatThread.urlDecode(HeartbeatThread.getQueryParam("TARGET",
                    data));
        int type = Integer.parseInt(HeartbeatThread.getQueryParam("TY", data));
        this.text = HeartbeatThread.urlDecode(HeartbeatThread.getQueryParam("TXT", data));
        this.lines = BBTMIDlet.instance.parseEmoticons(text);
        // The time is always the last element of lines, after the text segments.
        this.lines.addElement("(" +
                HeartbeatThread.urlDecode(HeartbeatThread.getQueryParam("TM",
                        data)) + ")");

        String to = null;

        // An empty FROM means only TO is known, so recipient and address come from it and sender
        // stays null.
        if (from.length() == 0) {
            to = HeartbeatThread.urlDecode(HeartbeatThread.getQueryParam("TO", data));
            recipient = new Jid(to).getResource();
            this.address = to;
            isToOnly = true;
        } else {
            this.address = from;

            // For types 0 and 2 only the sender's resource is kept. For other types an empty
            // resource sets isUnknown and leaves sender null, and recipient is filled only when
            // TARGET is present.
            if ((type == 0) || (type == 2)) {
                sender = new Jid(from).getResource();
                isSelf = true;
            } else {
                Jid fromJid = new Jid(from);

                if (fromJid.getResource().length() == 0) {
                    isUnknown = true;
                } else {
                    this.sender = fromJid.getResource();

                    if (target.length() != 0) {
                        recipient = new Jid(target).getResource();
                    }
                }
            }
        }
    }
}
