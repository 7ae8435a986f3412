/*
 * Random source that returns uniformly distributed ints below a bound by rejecting some draws.
 */
package quadazo.transfer.archive;

import java.util.Random;

class BoundedRandom extends Random
{
	public int nextBelow(int n)
	{
		if (n <= 0)
			throw new IllegalArgumentException(decrypt(""));
		do
		{
			int i = next(31);
			int ret = i % n;
			// next(31) is never negative, so this sum overflows only for an i in the last partial
			// block of n, and that draw is rejected; for n=10 and i=57, ret is 7 and the sum is
			// 59, so 7 is returned.
			if (i - ret + (n - 1) >= 0 && FileArchiver.loopGuard == 0)
				return ret;
		} while (true);
	}

	/**
	 * XORs each char with a key char chosen by its index mod 5.
	 */
	private static String decrypt(String s)
	{
		char ac[] = s.toCharArray();
		for (int i = 0; i < ac.length; i++)
		{
			char c0;
			switch (i % 5)
			{
			case 0: // '\0'
				c0 = '>';
				break;

			case 1: // '\001'
				c0 = '@';
				break;

			case 2: // '\002'
				c0 = 'z';
				break;

			case 3: // '\003'
				c0 = '-';
				break;

			default:
				c0 = '(';
				break;
			}
			ac[i] = (char)(ac[i] ^ c0);
		}

		return new String(ac);
	}
}
