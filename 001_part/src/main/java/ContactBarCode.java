//! A contact: a vCard or a MECARD
public class ContactBarCode extends ResultParser {

	public String name;
	public String nickname = "";
	public String phone;
	//! The MECARD TEL-AV number
	public String phoneAv = "";
	public String email;
	public String birthday = "";
	public String address = "";
	public String url;
	public String note;
	//! Shown as "other" on the result screens
	public String other;

	//! A vCard
	public ContactBarCode(String text, String name, String phone, String email, String note, String url) {
		super(text);
		this.name = name;
		this.phone = phone;
		this.email = email;
		this.note = note;
		this.url = url;
		this.other = note;
		this.summary = name;
	}

	//! A MECARD
	public ContactBarCode(String text, String name, String nickname, String phone, String phoneAv, String email,
			String birthday, String address, String url, String note) {
		this(text, name, phone, email, note, url);
		this.nickname = nickname;
		this.phoneAv = phoneAv;
		this.birthday = birthday;
		this.address = address;
	}

	public final String toString() {
		return "ContactBarCode";
	}
}
