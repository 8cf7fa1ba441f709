/**
 * Profile card of one account: the nickname carries the avatar number between '@' signs, and the
 * getters split these fields and fall back to defaults. The constructor derives kind from a
 * Contact built on the account.
 */
public class Buddy {
    public String account;
    public String nickname;
    public String age;
    public String sex;
    public String region;
    public String contactInfo;
    public short kind;

    /**
     * Takes the card fields in the order of a VCARD reply: NK nickname, AG age, SX sex, AD region
     * and SC contact information.
     */
    public Buddy(String account, String nickname, String age, String sex,
            String region, String contactInfo) {
        this.account = account;
        this.nickname = nickname;
        this.age = age;
        this.sex = sex;
        this.region = region;
        this.contactInfo = contactInfo;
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
    public String getAge() {
        if (age == null) {
            return "";
        } else {
            return age;
        }
    }

    public String getContactInfo() {
        if (contactInfo == null) {
            return "";
        } else {
            return contactInfo;
        }
    }

    public String getRegion() {
        if (region == null) {
            return "";
        } else {
            return region;
        }
    }

    /**
     * A null nickname falls back to getAccount. A nickname ending in '@' loses its last field:
     * "a@b@3@" gives "a@b". If the only '@' is the trailing one, as in "abc@", the nickname is
     * returned whole. Any other nickname is returned unchanged.
     */
    public String getNickname() {
        if (nickname == null) {
            return getAccount();
        } else {
            int lastIndex = nickname.lastIndexOf('@');

            // may be terminated with '@'
            if ((lastIndex != -1) && (lastIndex == (nickname.length() - 1))) {
                lastIndex = nickname.substring(0, lastIndex).lastIndexOf('@');

                if (lastIndex == -1) {
                    return nickname;
                } else {
                    return nickname.substring(0, lastIndex);
                }
            }

            return nickname;
        }
    }

    /**
     * Reads the avatar number between the last two '@' of the nickname without the trailing one,
     * so "a@b@3@" gives "3". Missing fields, an empty or non-numeric field or a value outside 1 to
     * 12 give "1".
     */
    public String getAvatar() {
        if (nickname == null) {
            return "1";
        }

        int lastIndex = nickname.lastIndexOf('@');

        if (lastIndex == -1) {
            return "1";
        }

        lastIndex = nickname.substring(0, lastIndex).lastIndexOf('@');

        if (lastIndex == -1) {
            return "1";
        }

        String avatar = nickname.substring(lastIndex + 1, nickname.lastIndexOf('@'));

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
     * sex is returned only when it is exactly one character long; otherwise the result is "1".
     */
    public String getSex() {
        if ((sex == null) || (sex.length() != 1)) {
            return "1";
        }

        return sex;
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
