/*
 * Loads a string table from a bundled resource of #define lines, decoded with the device's
 * configured encoding, and answers lookups by key with trimmed values. Each failure is logged, and
 * the table keeps whatever entries were parsed before it.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

public class LanguageTable extends Hashtable
{
	public LanguageTable(String resourceName)
	{
		System.out.println("Langauge resorcename="+resourceName);
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourceName));
			int size           = in != null ? in.available() : 0;

			if (size > 0)
			{
				byte[] bytes = new byte[size];
				String lines;
				in.readFully(bytes);
				lines = new String(bytes, BarCodeDecoder.deviceConfig.encoding);
				parseLines(lines);
			}

			in.close();
		}
		catch (Throwable e)
		{
			System.out.println("Langauge: " + e);
		}
	}

	private void parseLines(String lines)
	{
		char ch;
		String line="";
		if (lines == null) return;
		try
		{
			lines = lines.trim();
			// Splits on either CR or LF; a CRLF pair yields an empty line, which parseDefine
			// skips.
			for (int i = 0; i < lines.length(); i++)
			{
				if ((ch=lines.charAt(i)) == '\n' || ch == '\r')
				{
					parseDefine(line);
					line  = "";
				}
				else line += ch;
			}
			parseDefine(line);
		}
		catch (Throwable e)
		{
			System.out.println("Langauge.Parse: " + e);
		}
	}

	private void parseDefine(String line)
	{
		if(line == null) return;
		line = line.trim();
		if(line.length() == 0) return;

		try
		{
			// The key is the text before the first quote and the value is the text between the
			// first and last quote, so #define STR_OK "OK" maps STR_OK to OK. A line with no
			// quotes throws and is only logged.
			line     = line.substring(line.indexOf("#define") + "#define".length(), line.length()).trim();
			int i    = line.indexOf('"');
			int j    = line.lastIndexOf('"');
			String key = line.substring(0,i).trim();
			line     = line.substring(i+1, j).trim();
			put(key, line);
		}
		catch (Throwable e)
		{
			System.out.println("Langauge.ParseLine: " + e);
		}
	}

	/**
	 * Returns null for a key that is missing.
	 */
	public final String getString(String id)
	{
		String text = "";

		try
		{
			if((text=(String)get(id)) != null) text = text.trim();
		}
		catch (Throwable e)
		{
			System.out.println("Langauge.getString: " + e);
		}

		return text;
	}	
	
	public static final String decodeString(String str)
	{
		str = BarCodeDecoder.translate(str);
		return str;
	}
}
