/**
 * Builds a query string from userId, a 32-hex-digit nonce, a locale and a check value, and also
 * provides a 48-bit linear congruential random generator. The nonce packs nonceTime, nonceSeed and
 * nonceCount. Its hex digits seed deriveKey, which iterates as many times as the GID value in
 * userId. The key is XORed into seedVal and prefixed with a two-digit checksum. userId must be set
 * before buildSignedUrl, since parseGid reads it.
 */
public final class SignedUrlBuilder {
	public static String userId = null;
	public static long nonceTime = 0;
	public static int nonceSeed = 0;
	public static int nonceCount = 0;
	private static long rand = System.currentTimeMillis();

	public static final String buildSignedUrl(int seedVal, String locale) {
		String rand = buildNonce();
		int key = deriveKey(rand);
		String check = toHexChecksum(seedVal, key);
		StringBuffer sb = new StringBuffer();
		sb.append(userId);
		sb.append("=");
		sb.append(rand);
		sb.append("&l=");
		sb.append(locale);
		sb.append("&s=");
		sb.append(check);
		return sb.toString();
	}

	private static int deriveKey(String rand) {
		String hexStr = "0123456789abcdef";
		long seed = 0;
		int len = rand.length();
		// Only the nonceTime digits feed the seed, and the int cast keeps just the last seven,
		// above a zero low nibble.
		for (int i = 0; i < len && i < 16; i++) {
			seed |= (0x0F & hexStr.indexOf(rand.charAt(i)));
			seed <<= 4;
		}
		long a = 1;
		long c = 0;
		long m = 0;
		int v = ((int) seed) + 19760418;
		v = 0 == v ? 19760418 : v;
		a = v * v * 3 + v;
		c = v * v * 7 + v;
		m = parseGid(userId);
		for (int i = 0; i < m; i++) {
			v = v * (int) a;
			v = v + (int) c;
			v = v >> 4;
		}
		return v;
	}

	private static int parseGid(String gidStr) {
		int beg = gidStr.indexOf("GID=");
		if (beg < 0) {
			return 0;
		}
		int end = 0;
		beg += 4;
		end = gidStr.indexOf("&", beg);
		if (end < 0) {
			end = gidStr.length();
		}
		return Integer.parseInt(gidStr.substring(beg, end));
	}

	private static String toHexChecksum(int seed, int key) {
		seed = seed ^ key;
		int v0 = 0xFF & seed;
		int v1 = 0xFF & (seed >> 8);
		int v2 = 0xFF & (seed >> 16);
		int v3 = 0xFF & (seed >> 24);
		// Two's complement of the byte sum, e.g. a sum of 0x1F3 gives 0x0D; the XORed seed follows
		// in unpadded hex.
		int checksum = 256 - (0xFF & (v0 + v1 + v2 + v3));
		checksum &= 0xFF;
		StringBuffer sb = new StringBuffer();
		String lo = Integer.toHexString(checksum);
		if (lo.length() != 2) {
			sb.append('0');
		}
		sb.append(lo);
		lo = Integer.toHexString(seed);
		sb.append(lo);
		return sb.toString();
	}

	private static String buildNonce() {
		char[] buf = new char[32];
		int pos = 0;
		writeHex(buf, pos, 16, nonceTime);
		pos += 16;
		writeHex(buf, pos, 8, nonceSeed);
		pos += 8;
		writeHex(buf, pos, 8, nonceCount);
		return new String(buf);
	}

	private static void writeHex(char[] buf, int pos, int size, long v) {
		String hexStr = "0123456789abcdef";
		size--;
		for (int i = size; i >= 0; i--) {
			long tmp = v >>> 4 * i;
			long ix = 0xF & tmp;
			buf[pos++] = hexStr.charAt((int) ix);
		}
	}

	private static long c = 11;
	private static long m = 0xFFFFFFFFFFFFL;

	public final static int nextRandom(int val) {
		rand = rand * 25214903917L + c;
		rand = rand & m;
		// Returns the top val bits of the 48-bit state.
		return (int) (rand >>> (48 - val));
	}
}
