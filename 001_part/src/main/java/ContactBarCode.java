//! A contact: a vCard or a MECARD
public class ContactBarCode extends ResultParser {

	public String name;
	public String nickname = "";
	public String phone;
	//! The MECARD TEL-AV number
	public String phoneAv = "";
	public String email;
	public String address = "";
	public String url;
	//! The note, shown as "other" on the result screens
	public String other;

	//! A vCard
	public ContactBarCode(String text, String name, String phone, String email, String note, String url) {
		super(text);
		this.name = name;
		this.phone = phone;
		this.email = email;
		this.url = url;
		this.other = note;
		this.summary = name;
	}

	//! A MECARD (the birthday is not kept: nothing shows or stores it)
	public ContactBarCode(String text, String name, String nickname, String phone, String phoneAv, String email,
			String birthday, String address, String url, String note) {
		this(text, name, phone, email, note, url);
		this.nickname = nickname;
		this.phoneAv = phoneAv;
		this.address = address;
	}

	public final String toString() {
		return "ContactBarCode";
	}
}
