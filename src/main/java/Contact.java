/**
 * 一个通信联系人
 */
public class Contact {
	public String address;// 联系人ID
	public int serviceKind;// 服务类型
	public String displayName;// 显示名
	public String group;

	public short presence;
	public boolean pending;// 是否需要提醒
	public String age;
	public String region;
	public short sex;
	public short subscription;
	public short ask;
	public int unread;// 未读消息数
	public boolean marked;

	public Contact(String addr, String nick, String sub, String groupName,
			String askFlag) {

		address = addr;
		displayName = nick;
		presence = 0;
		pending = false;
		group = groupName;

		if (askFlag != null && askFlag.length() > 0) {
			ask = Short.parseShort(askFlag);
		} else {
			ask = 0;
		}

		unread = 0;
		if (sub != null && sub.length() > 0) {
			subscription = Short.parseShort(sub);
		} else {
			subscription = 0;
		}

		serviceKind = detectServiceKind();
	}

	public Contact(String addr, String nick) {
		this.address = addr;
		this.displayName = nick;
		this.presence = 0;
		this.pending = false;
		this.subscription = 0;
		this.ask = 0;
		this.unread = 0;
		this.group = "";
		serviceKind = detectServiceKind();
	}

	public Contact(String addr, String name, String age, String region,
			short sex, int presence) {
		address = addr;
		displayName = name;
		this.region = region;
		this.presence = (short) presence;
		this.age = age;
		this.sex = sex;
		subscription = 0;
		ask = 0;
		unread = 0;
		group = "";
		serviceKind = detectServiceKind();
	}

	/** 实例化通信联系人 */
	public Contact(String addr) {
		address = addr;
		serviceKind = detectServiceKind();
		displayName = this.getUsername();
		presence = 0;
		pending = false;
		subscription = 0;
		ask = 0;
		unread = 0;
		group = "";
	}

	// 取显示名中最后两个'@'之间的头像编号（1至12），否则返回"1"
	public String getAvatar() {
		if (displayName == null || displayName.length() < 1) {
			return "1";
		}
		int last = displayName.lastIndexOf('@');
		if (last == -1) {
			return "1";
		}
		int begin = displayName.substring(0, last).lastIndexOf('@');
		if (begin == -1) {
			return "1";
		}
		String avatar = displayName.substring(begin + 1, last);
		try {
			if (avatar == null || avatar.length() < 1 || Integer.parseInt(avatar) < 1
					|| Integer.parseInt(avatar) > 12) {
				return "1";
			}
		} catch (NumberFormatException e) {
			return "1";
		}
		return avatar;
	}

	/**
	 * 得到联系人地址的域部分（'@'之后、'/'之前）
	 * 
	 * @return 联系人地址的域
	 */
	public String getHost() {
		int startPos = address.indexOf('@');
		startPos += 1;

		// find domain name and/or resource id
		int separatePos = address.indexOf('/');
		int endPos;

		if (separatePos == -1) {
			endPos = address.length();
		} else {
			endPos = separatePos;
		}

		return address.substring(startPos, endPos);
	}

	/**
	 * Convert contact address into its bare form. Just strip off anything
	 * after the first forward slash.
	 * 
	 * @return Bare contact address
	 */
	public String getBareAddress() {
		int pos = address.indexOf('/');
		if (pos == -1) {
			return address;
		}
		return address.substring(0, pos);
	}

	/**
	 * 获得显示名。如果当前联系人的显示名不为空，则直接返回；否则获取该联系人地址的用户名部分并返回，如果是MSN，
	 * 则还原ID中@字符
	 * 
	 * @return 联系人显示名
	 */
	public String getDisplayName() {
		if (displayName == null || displayName.length() < 1) {
			return getUsername();
		}
		return displayName;
	}

	/**
	 * 获得显示用的名称。MSN或QQ联系人直接使用显示名；其他联系人的显示名若以'@'结尾，
	 * 则去掉最后两个'@'及其之间的部分
	 * 
	 * @return 联系人的显示名称
	 */
	public String getDisplayLabel() {
		if (displayName == null || displayName.length() < 1) {
			return getUsername();
		}
		if (isMsn() || isQq()) {
			return getDisplayName();
		}
		int last = displayName.lastIndexOf('@');
		if (last == -1) {
			return displayName;
		}
		if (last == displayName.length() - 1) {
			int begin = displayName.substring(0, last).lastIndexOf('@');
			if (begin == -1) {
				return displayName;
			}
			return displayName.substring(0, begin);
		} else {
			return displayName;
		}
	}

	private boolean isMsn() {
		int pos = getHost().toLowerCase().indexOf("msn");
		if (pos == -1) {
			return false;
		}
		return true;
	}

	private boolean isQq() {
		int pos = getHost().toLowerCase().indexOf("qq");
		if (pos == -1) {
			return false;
		}
		return true;
	}

	// 根据域判断服务类型：QQ为1，MSN为2，其他为0
	private int detectServiceKind() {
		if (isQq())
			return 1;

		if (isMsn())
			return 2;

		return 0;
	}

	/**
	 * @return 如果是MSN的纯域名地址则返回true，否则false。
	 */
	public boolean isMsnAccount() {
		return isBareDomain() && isMsn();
	}

	public boolean isQqAccount() {
		return isBareDomain() && isQq();
	}

	/**
	 * Simple method to work out if this is a bare account, ie. only host name.
	 * 
	 * @return true if the bare address has no '@' but contains a '.'
	 */
	public boolean isBareDomain() {
		if (getBareAddress().indexOf('@') == -1
				&& getBareAddress().indexOf('.') != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Is this a bare host address that carries a resource id.
	 * 
	 * @return true if the address is a bare domain and contains a '/'.
	 */
	public boolean hasResource() {
		if (isBareDomain() && (address.indexOf('/') != -1)) {
			return true;
		}
		return false;
	}

	/**
	 * Get local part from contact address. It returns the part in front of the
	 * '@' character, or the bare address if there is none.
	 * 
	 * @return Local part of this contact's address.
	 */
	public String getLocalPart() {
		int pos = address.indexOf('@');
		if (pos == -1) {
			return getBareAddress();
		}

		return address.substring(0, pos);
	}

	/**
	 * Attempt to find username of IM contact by extracting bit in front of the
	 * '@'. Note there may be non standard addresses which do not use '@' at
	 * all. For MSN contacts every '%' in the username is turned back into '@'.
	 * 
	 * @return username portion of Contact address or if there is no '@' just
	 *         return the address.
	 */
	public String getUsername() {
		int pos = address.indexOf('@');
		if (pos == -1) {
			return address;
		}

		String ret = address.substring(0, pos);
		if (serviceKind == 2) {
			char[] chars = ret.toCharArray();
			StringBuffer name = new StringBuffer();
			for (int i = 0; i < chars.length; ++i) {
				if (chars[i] == '%') {
					name.append('@');
				} else {
					name.append(chars[i]);
				}
			}
			return name.toString();
		}
		return ret;
	}
}
