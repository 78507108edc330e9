// code pages: the native (font) encoding is Windows-1251, with the reader's arrows at 0x86..0x89
public class TCPMan
{
	// Unicode of the native upper half
	private static final String NATIVE = "ЂЃ‚ѓ„…↑↓←→Љ‹ЊЌЋЏђ‘’“”•–—\u0098™љ›њќћџ\u00a0ЎўЈ¤Ґ¦§Ё©Є«¬\u00ad®Ї°±Ііґµ¶·ё№є»јЅѕїАБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдежзийклмнопрстуфхцчшщъыьэюя";

	// the upper halves of KOI8-R, CP866 and ISO-8859-5, in characters the native set holds
	private static final String[] CODE_PAGES = {
		"-|+++++++++########(#·v~<>\u00a0)°2·:-|+ё+++++++++++++++Ё+++++++++++©юабцдефгхийклмнопярстужвьызшэщчъЮАБЦДЕФГХИЙКЛМНОПЯРСТУЖВЬЫЗШЭЩЧЪ",
		"АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдежзийклмноп###|++++++|+++++++++-++++++++-+++++++++++++#####рстуфхцчшщъыьэюяЁёЄєЇїЎў°··v№¤#\u00a0",
		"????????????????????????????????\u00a0ЁЂЃЄЅІЇЈЉЊЋЌ\u00adЎЏАБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдежзийклмнопрстуфхцчшщъыьэюя№ёђѓєѕіїјљњћќ§ўџ" };

	// a Latin look-alike of each native upper half character, for fonts without Cyrillic
	private static final String ALT = "DG,g\".\u0086\u0087\u0088\u0089L<NKCUd''\"\"*--?Tl>nkcu YyJ*G|SEcE<--RIo+Iiru|.eNe>jSsi"
		+ "ABBGDEJ3UUKLMHONPCTYFXU4WWbbbEUR" + "a6brgej3uuklmhonpctyfxu4wwbbbeur";

	// 0..2: the code pages' upper halves to native, 3: native upper half to its capitals
	public static byte[][] charTables;
	// native upper half to a Latin look-alike
	public static byte[] altTable;

	public TCPMan()
	{
		charTables = new byte[4][128];
		altTable = new byte[128];

		for (int i = 0; i < 128; i++)
		{
			for (int t = 0; t < 3; t++)
				charTables[t][i] = toNative(CODE_PAGES[t].charAt(i));

			char c = NATIVE.charAt(i);
			if ((c >= 0x430) && (c <= 0x44f))
				c -= 32;
			else if ((c >= 0x450) && (c <= 0x45f))
				c -= 80;
			else if (c == 0x491)
				c = 0x490;
			charTables[3][i] = toNative(c);

			altTable[i] = (byte)ALT.charAt(i);
		}
	}

	private static byte toNative(char c)
	{
		if (c < 128)
			return (byte)c;

		int i = NATIVE.indexOf(c);
		if (i < 0)
			return (byte)'?';

		return (byte)(i + 128);
	}

	// maps the bytes the way TMyPngFont maps its glyphs, then to Unicode
	public String toDisplayString(int upperCaseMode, boolean useAltTable, byte charMapIndex, byte[] data, int offs, int len, boolean reverse)
	{
		StringBuffer s = new StringBuffer(len);

		for (int k = 0; k < len; k++)
		{
			int c = data[reverse ? (offs + len - 1 - k) : (offs + k)] & 0xff;

			if (c >= 128)
			{
				if (charMapIndex > 0)
					c = charTables[charMapIndex - 1][c - 128] & 0xff;
				if ((upperCaseMode > 0) && (c >= 128))
					c = charTables[3][c - 128] & 0xff;
				if (useAltTable && (c >= 128))
					c = altTable[c - 128] & 0xff;
			}
			else if ((upperCaseMode > 0) && (c >= 'a') && (c <= 'z'))
				c -= 32;

			s.append((c >= 128) ? NATIVE.charAt(c - 128) : (char)c);
		}

		return s.toString();
	}

	// Unicode to native bytes, held in a String of chars 0..255
	public String encode(String text)
	{
		StringBuffer s = new StringBuffer(text.length());

		for (int i = 0; i < text.length(); i++)
			s.append((char)(toNative(text.charAt(i)) & 0xff));

		return s.toString();
	}
}
