/**
 * Profile card of one account: the nickname carries the avatar number between '@' signs, and the
 * getters split these fields and fall back to defaults. The constructor derives kind from a
 * Contact built on the account.
 */
public class Buddy {
    public String account;
    public String route;
    public String nickname;
    public String group;
    public String note;
    public String signature;
    public short kind;

    /**
     * Takes the card fields in the order of a VCARD reply: NK nickname, AG age, SX sex, AD region
     * and SC contact information.
     */
    public Buddy(String account, String nickname, String age, String sex,
            String region, String contactInfo) {
        this.account = account;
        this.route = nickname;
        this.nickname = age;
        this.group = sex;
        this.note = region;
        this.signature = contactInfo;
        this.kind = (short) new Contact(this.account).serviceKind;
    }

    /**
     * Returns the part before the first '@', or the whole account when there is none.
     */
    public String getAccount() {
        int atIndex = account.indexOf('@');

        if (atIndex == -1) {
            return account;
        }

        return account.substring(0, atIndex);
    }

    public String getNumber() {
        return new Contact(account).getUsername();
    }

    /**
     * Returns the age, or an empty string when it is null.
     */
    public String getNote() {
        if (nickname == null) {
            return "";
        } else {
            return nickname;
        }
    }

    public String getRemark() {
        if (signature == null) {
            return "";
        } else {
            return signature;
        }
    }

    public String getSignature() {
        if (note == null) {
            return "";
        } else {
            return note;
        }
    }

    /**
     * A null nickname falls back to getAccount. A nickname ending in '@' loses its last field:
     * "a@b@3@" gives "a@b". If the only '@' is the trailing one, as in "abc@", the nickname is
     * returned whole. Any other nickname is returned unchanged.
     */
    public String getRoute() {
        if (route == null) {
            return getAccount();
        } else {
            int lastIndex = route.lastIndexOf('@');

            // may be terminated with '@'
            if ((lastIndex != -1) && (lastIndex == (route.length() - 1))) {
                lastIndex = route.substring(0, lastIndex).lastIndexOf('@');

                if (lastIndex == -1) {
                    return route;
                } else {
                    return route.substring(0, lastIndex);
                }
            }

            return route;
        }
    }

    /**
     * Reads the avatar number between the last two '@' of the nickname without the trailing one,
     * so "a@b@3@" gives "3". Missing fields, an empty or non-numeric field or a value outside 1 to
     * 12 give "1".
     */
    public String getMonth() {
        if (route == null) {
            return "1";
        }

        int lastIndex = route.lastIndexOf('@');

        if (lastIndex == -1) {
            return "1";
        }

        lastIndex = route.substring(0, lastIndex).lastIndexOf('@');

        if (lastIndex == -1) {
            return "1";
        }

        String avatar = route.substring(lastIndex + 1, route.lastIndexOf('@'));

        if ((avatar == null) || (avatar.length() < 1)) {
            return "1";
        }

        try {
            if ((Integer.parseInt(avatar) < 1) || (Integer.parseInt(avatar) > 12)) {
                return "1";
            }
        } catch (NumberFormatException e) {
            return "1";
        }

        return avatar;
    }

    /**
     * group is returned only when it is exactly one character long; otherwise the result is "1".
     */
    public String getStatus() {
        if ((group == null) || (group.length() != 1)) {
            return "1";
        }

        return group;
    }

    /**
     * Returns the account up to the first '/', or the whole account when it has none.
     */
    public String getBareAccount() {
        int firstIndex = account.indexOf('/');

        if (firstIndex == -1) {
            return account;
        }

        return account.substring(0, firstIndex);
    }
}
