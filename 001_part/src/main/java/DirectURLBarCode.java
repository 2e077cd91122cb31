//! A direct URL ("du:"): a page on one of the operational servers.
//! Its title, attachments, resolution and secure flag are not kept:
//! no screen or action uses them
public class DirectURLBarCode extends ResultParser {

	//! The server name ('s')
	public String host;
	//! The page on the server ('n', or 'u' when secure)
	public String path;
	public String url;
	//! Set by 'h': the page is opened as it is, encoded
	public boolean forceEncoding;

	public DirectURLBarCode(String text, String host, String path, String title, String attachments,
			String resolution, boolean secure, boolean nosso) {
		super(text);
		this.host = host;
		this.path = path;
		this.url = path;
		this.forceEncoding = nosso;
		this.summary = Executer.formatDirectUrl(host, path);
	}

	public final String toString() {
		return "DirectURLBarCode";
	}
}
